/*
 * Maps the public instance fields of one class to a SharedPreferences file named after the class's
 * simple name, storing every value as a string. get builds a fresh instance with the no-argument
 * constructor. It fills each field from the stored string or, if none is stored, from its
 * @PreferencesPair default, converting by field type. save writes every field back and removes
 * null ones.
 */
package com.sydazo.broid.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydazo.broid.annotation.PreferencesPair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * SharedPreferences访问: 文件名为类名, 字段为类的public字段, 默认值取自@PreferencesPair.
 */
public class PreferencesDao<T> {

	private final Class<T> mClass;
	private final SharedPreferences mPreferences;

	public PreferencesDao(Context context, Class<T> cla) {
		this.mClass = cla;
		this.mPreferences = context.getSharedPreferences(cla.getSimpleName(), Context.MODE_PRIVATE);
	}

	public T get() {
		try {
			T t = mClass.newInstance();
			for (Field field : mClass.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String name = field.getName();
				PreferencesPair pair = field.getAnnotation(PreferencesPair.class);
				String value = mPreferences.contains(name) ? mPreferences.getString(name, null)
						: pair == null ? null : pair.value();
				// Neither stored nor defaulted, the field keeps what the constructor gave it.
				if (value == null) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(t, value);
				} else if (type == int.class || type == Integer.class) {
					// Text that is not a valid number throws NumberFormatException out of get.
					field.set(t, Integer.valueOf(value));
				} else if (type == long.class || type == Long.class) {
					field.set(t, Long.valueOf(value));
				} else if (type == boolean.class || type == Boolean.class) {
					// Any text but "true", in any case, gives false.
					field.set(t, Boolean.valueOf(value));
				} else if (type == float.class || type == Float.class) {
					field.set(t, Float.valueOf(value));
				} else if (type == double.class || type == Double.class) {
					field.set(t, Double.valueOf(value));
				}
			}
			return t;
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public void save(T t) {
		SharedPreferences.Editor editor = mPreferences.edit();
		try {
			for (Field field : mClass.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				Object value = field.get(t);
				if (value == null) {
					// Removing the key lets get fall back to the annotation default.
					editor.remove(field.getName());
				} else {
					editor.putString(field.getName(), String.valueOf(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		editor.commit();
	}
}
