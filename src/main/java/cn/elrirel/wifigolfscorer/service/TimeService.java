/*
 * Broadcasts TIME_CHANGED_ACTION once a second on the main looper for as long as the service
 * exists. onBind returns null, so the service can only be started, not bound.
 */
package cn.elrirel.wifigolfscorer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.elrirel.wifigolfscorer.Common;

/**
 * 计时服务：运行期间约每秒广播一次 Common.TIME_CHANGED_ACTION，
 * 各 DataChangeReceiver 收到后重新提交保存失败的成绩。
 */
public class TimeService extends Service {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent(Common.TIME_CHANGED_ACTION));
			// The tick reposts itself, so each broadcast schedules the next one. The first tick
			// fires one second after onCreate.
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler.postDelayed(mTick, 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Removing the pending tick ends the chain. No tick fires after this call.
		mHandler.removeCallbacks(mTick);
		super.onDestroy();
	}
}
