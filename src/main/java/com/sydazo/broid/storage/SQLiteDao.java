/*
 * Maps one class to one SQLite table. The constructor walks its public instance fields once,
 * records each kept field with its column name in two parallel lists, and creates the table if it
 * does not exist. An @Column marked isAutoKey becomes the integer primary key, which writes skip
 * and save fills in; without one, rows are addressed by rowid. Reads build objects with the
 * no-argument constructor and convert each column back by the field's Java type.
 */
package com.sydazo.broid.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydazo.broid.annotation.Column;
import com.sydazo.broid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库表访问: 表名为类名, 列为类的public字段(@Column可改列名, 设自增长主键或忽略).
 */
public class SQLiteDao<T> {

	private final Class<T> mClass;
	private final String mTable;
	private final SQLiteOpenHelper mHelper;
	private final List<Field> mFields = new ArrayList<Field>();
	private final List<String> mColumns = new ArrayList<String>();
	private Field mKeyField;
	private String mKeyColumn = "rowid";

	public SQLiteDao(Context context, Class<T> cla) {
		this.mClass = cla;
		this.mTable = cla.getSimpleName();
		Table table = cla.getAnnotation(Table.class);
		// Version 1 with empty callbacks, so the schema comes only from the CREATE TABLE IF NOT
		// EXISTS below, and an existing table is not altered when the fields change.
		this.mHelper = new SQLiteOpenHelper(context, table == null ? "database.sqlite" : table.database(), null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Example: class Player with int id (isAutoKey) and String name gives CREATE TABLE IF NOT
		// EXISTS "Player" ("id" INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT).
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mTable).append("\" (");
		for (Field field : cla.getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (Modifier.isStatic(field.getModifiers()) || (column != null && column.ignore())) {
				continue;
			}
			String name = column == null || column.value().length() == 0 ? field.getName() : column.value();
			if (!mFields.isEmpty()) {
				sql.append(", ");
			}
			mFields.add(field);
			mColumns.add(name);
			sql.append('"').append(name).append("\" ").append(sqlType(field.getType()));
			if (column != null && column.isAutoKey()) {
				sql.append(" PRIMARY KEY AUTOINCREMENT");
				mKeyField = field;
				// Quoted so it can go straight into WHERE clauses.
				mKeyColumn = '"' + name + '"';
			}
		}
		sql.append(')');
		mHelper.getWritableDatabase().execSQL(sql.toString());
	}

	/**
	 * Booleans are stored as INTEGER 0 or 1, and any type not listed becomes TEXT.
	 */
	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return "TEXT";
	}

	public ArrayList<T> get() {
		return get(null, null);
	}

	public ArrayList<T> get(String where, Object[] args) {
		return query(where, strings(args));
	}

	public T getByKey(int key) {
		// Uses the key column, or rowid when the class has no auto key.
		ArrayList<T> list = query(mKeyColumn + " = ?", new String[] { String.valueOf(key) });
		return list.isEmpty() ? null : list.get(0);
	}

	public T getByRow(long row) {
		ArrayList<T> list = query("rowid = ?", new String[] { String.valueOf(row) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** 保存, 返回行号; 自增长主键写回对象 */
	public long save(T t) {
		long row = mHelper.getWritableDatabase().insert('"' + mTable + '"', null, values(t));
		// An AUTOINCREMENT integer primary key is the rowid, so the returned row number is the new
		// key; -1 means the insert failed.
		if (mKeyField != null && row != -1) {
			try {
				set(mKeyField, t, row);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return row;
	}

	public void save(List<T> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// One transaction: if any save throws, none of the rows are kept.
		db.beginTransaction();
		try {
			for (T t : list) {
				save(t);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public int del() {
		return del(null, null);
	}

	public int del(String where, Object[] args) {
		// A null where deletes every row; returns the count removed.
		return mHelper.getWritableDatabase().delete('"' + mTable + '"', where, strings(args));
	}

	public int upd(ContentValues values, String where, Object[] args) {
		return mHelper.getWritableDatabase().update('"' + mTable + '"', values, where, strings(args));
	}

	public int updByKey(T t) {
		try {
			return upd(values(t), mKeyColumn + " = ?", new Object[] { mKeyField.get(t) });
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private ArrayList<T> query(String where, String[] args) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor cursor = mHelper.getReadableDatabase().query('"' + mTable + '"', null, where, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				T t = mClass.newInstance();
				for (int i = 0; i < mFields.size(); i++) {
					int index = cursor.getColumnIndex(mColumns.get(i));
					// Columns missing from the table or holding NULL leave the field as the
					// constructor set it.
					if (index >= 0 && !cursor.isNull(index)) {
						Field field = mFields.get(i);
						Class<?> type = field.getType();
						if (type == String.class) {
							field.set(t, cursor.getString(index));
						} else if (type == double.class || type == Double.class || type == float.class
								|| type == Float.class) {
							set(field, t, cursor.getDouble(index));
						} else {
							set(field, t, cursor.getLong(index));
						}
					}
				}
				list.add(t);
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Narrows a number read from SQLite to the field type; booleans are true when non-zero, and an
	 * unlisted type gets the number's text.
	 */
	private static void set(Field field, Object t, Number n) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == int.class || type == Integer.class) {
			field.set(t, n.intValue());
		} else if (type == long.class || type == Long.class) {
			field.set(t, n.longValue());
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(t, n.intValue() != 0);
		} else if (type == double.class || type == Double.class) {
			field.set(t, n.doubleValue());
		} else if (type == float.class || type == Float.class) {
			field.set(t, n.floatValue());
		} else {
			field.set(t, String.valueOf(n));
		}
	}

	private ContentValues values(T t) {
		ContentValues cv = new ContentValues();
		try {
			for (int i = 0; i < mFields.size(); i++) {
				Field field = mFields.get(i);
				// Left out so SQLite assigns the key.
				if (field == mKeyField) {
					continue;
				}
				Object value = field.get(t);
				String key = '"' + mColumns.get(i) + '"';// 列名可为"0"等, 需加引号
				if (value == null) {
					cv.putNull(key);
				} else if (value instanceof Boolean) {
					cv.put(key, (Boolean) value ? 1 : 0);
				} else {
					// Numbers go in as text, and SQLite's column affinity stores them as numbers
					// in INTEGER and REAL columns.
					cv.put(key, String.valueOf(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return cv;
	}

	private static String[] strings(Object[] args) {
		if (args == null) {
			return null;
		}
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			// A null element becomes the text "null"; a null array stays null, meaning no
			// arguments.
			strings[i] = String.valueOf(args[i]);
		}
		return strings;
	}
}
