package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Umeng update SDK, which can't be had here: AboutAct's "check update". No newer
 * version is ever known, so forceUpdate answers 2 (no Wi-Fi) when the device is not on Wi-Fi and
 * 1 (no update) otherwise, through the listener on the main thread.
 */
public class UmengUpdateAgent {

	private static UmengUpdateListener mListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		mListener = listener;
	}

	public static void forceUpdate(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		final int status = info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
		final UmengUpdateListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(status, null);
				}
			}
		});
	}

	/** Only for status 0, which this stand-in never answers. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
