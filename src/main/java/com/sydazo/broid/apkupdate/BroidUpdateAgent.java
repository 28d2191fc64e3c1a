/*
 * Asks a server whether a newer app version exists and shows the update dialog when it does.
 * update stores the context, swaps the host if one is given, builds the request entry with
 * initUpdateAgent when none is cached, and passes it to Broid.http. The callback opens UpdateAct
 * only when the result reports isUpdate 1. The entry is reused across calls and rebuilt only after
 * a host change.
 */
package com.sydazo.broid.apkupdate;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.HttpCallback;

public class BroidUpdateAgent {
	private Context mContext;
	private VersionEntry mVersionEntry;

	public String ip = "www.update-server.example";
	
	/**
	 * @param context: Activity context
	 * @param ip：host the update check is sent to (optional; the default
	 *            host is kept when empty)
	 */
	public void update(Context context, String ip) {
		this.mContext = context;
		// A non-empty host replaces the current one and drops the cached entry, so the URL is
		// rebuilt with the new host below.
		if(!TextUtils.isEmpty(ip)) {
			this.ip = ip;
			mVersionEntry = null;
		}
		if (mVersionEntry == null) {
			initUpdateAgent();
		}
		Broid.http(mVersionEntry, new HttpCallback<VersionVo>() {
			protected void onComplete(VersionVo result) {
				// A null result or any isUpdate value other than 1 leaves the dialog unshown.
				if (result != null && result.isUpdate == 1) {
					// The replace turns each two-character backslash-n sequence from the server
					// into a real line break.
					UpdateAct updateAct = new UpdateAct(
							mContext,
							result.updateContent
									.replace("\\n", "\n"),
							result.downloadUrl, result.isForce);
					updateAct.show();
				}
			}

			protected void onError(HttpCallback.Part part, Throwable tr) {
				Log.d("Broid", "check update failed");
			}
		});
	}

	private void initUpdateAgent() {
		mVersionEntry = new VersionEntry();
		mVersionEntry.url = new StringBuffer("http://").append(ip)
				.append("/api/appupdate/index.php/Home/getUpdateInfo")
				.toString();
		mVersionEntry.appkey = Broid.mAppKey;
		mVersionEntry.channel = Broid.mChannel;
		mVersionEntry.oldversioncode = Broid.mVersionCode;
	}
}
