/*
 * Thin wrappers over android.util.Log under one fixed tag; String.valueOf turns a null message
 * into the text "null".
 */
package com.sydazo.broid;

/**
 * 框架日志
 */
public final class Log {

	private static final String TAG = "Broid";

	private Log() {
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void w(Throwable tr) {
		android.util.Log.w(TAG, tr);
	}
}
