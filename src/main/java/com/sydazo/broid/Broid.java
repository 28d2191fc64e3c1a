/*
 * A static hub that the rest of the code reaches for storage, HTTP, request codes and update
 * checks. onCreate must run first: it stores the Application that each DAO is built with, drops
 * cached DAOs and the HTTP cache, and reads the app key, channel and version code. DAOs are cached
 * one per entity class. Request codes are handed out per class name and kept in two maps, so
 * either side can be looked up.
 */
package com.sydazo.broid;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sydazo.broid.apkupdate.BroidUpdateAgent;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;

import java.util.HashMap;
import java.util.Map;

/**
 * Broid框架入口: 数据库, SharedPreferences, http请求, Activity请求码和版本升级.
 */
public final class Broid {

	/** 应用Key, 取自manifest的meta-data BROID_APPKEY */
	public static String mAppKey;
	/** 渠道, 取自manifest的meta-data BROID_CHANNEL */
	public static String mChannel;
	/** 当前版本号 */
	public static String mVersionCode;

	/** BaseAct的底部菜单请求码, 不分配 */
	private static final int RESERVED_REQUEST_CODE = 56;

	private static Application sApp;
	private static final Map<Class<?>, SQLiteDao<?>> sSQLiteDaos = new HashMap<Class<?>, SQLiteDao<?>>();
	private static final Map<Class<?>, PreferencesDao<?>> sPreferencesDaos = new HashMap<Class<?>, PreferencesDao<?>>();
	/**
	 * Class name to code and its inverse, updated together.
	 */
	private static final Map<String, Integer> sRequestCodes = new HashMap<String, Integer>();
	private static final Map<Integer, String> sRequestClassNames = new HashMap<Integer, String>();

	private Broid() {
	}

	public static synchronized void onCreate(Application app) {
		sApp = app;
		sSQLiteDaos.clear();
		sPreferencesDaos.clear();
		Http.clearCache();
		try {
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null) {
				// Meta-data values can come back as non-strings such as numbers, so they are
				// turned into text; a missing key gives null.
				mAppKey = meta.get("BROID_APPKEY") == null ? null : String.valueOf(meta.get("BROID_APPKEY"));
				mChannel = meta.get("BROID_CHANNEL") == null ? null : String.valueOf(meta.get("BROID_CHANNEL"));
			}
			PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			mVersionCode = String.valueOf(pkg.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> SQLiteDao<T> getSQLiteDao(Class<T> cla) {
		// A synchronized lookup-or-create, so each class gets one shared DAO built with the
		// Application stored by onCreate.
		SQLiteDao<T> dao = (SQLiteDao<T>) sSQLiteDaos.get(cla);
		if (dao == null) {
			dao = new SQLiteDao<T>(sApp, cla);
			sSQLiteDaos.put(cla, dao);
		}
		return dao;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> PreferencesDao<T> getPreferencesDao(Class<T> cla) {
		PreferencesDao<T> dao = (PreferencesDao<T>) sPreferencesDaos.get(cla);
		if (dao == null) {
			dao = new PreferencesDao<T>(sApp, cla);
			sPreferencesDaos.put(cla, dao);
		}
		return dao;
	}

	/** 发送实体描述的请求, 结果回调到主线程 */
	public static <E, T> Http<E> http(E entry, HttpCallback<T> callback) {
		Http<E> http = new Http<E>(entry, callback);
		http.start();
		return http;
	}

	/** Activity类名对应的请求码 */
	public static synchronized int getRequestCode(String className) {
		Integer code = sRequestCodes.get(className);
		if (code == null) {
			// Codes run 1, 2, 3 in order of first request and skip the reserved 56: the 56th name
			// gets 57 and the 57th gets 58.
			code = sRequestCodes.size() + 1;
			if (code >= RESERVED_REQUEST_CODE) {
				code++;
			}
			sRequestCodes.put(className, code);
			sRequestClassNames.put(code, className);
		}
		return code;
	}

	public static synchronized String getRequestClassName(int requestCode) {
		// Null for a code that was never handed out.
		return sRequestClassNames.get(requestCode);
	}

	/** 检查版本升级 */
	public static void update(Context context, String ip) {
		new BroidUpdateAgent().update(context, ip);
	}
}
