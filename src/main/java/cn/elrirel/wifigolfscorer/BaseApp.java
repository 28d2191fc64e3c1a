/*
 * Runs process-wide setup once when the application starts. It initialises Broid, caches the
 * package version name and the screen size in pixels, and starts TimeService unless that service
 * already appears among the running services. Activities reach this object through
 * BaseAct.getApp().
 */
package cn.elrirel.wifigolfscorer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import cn.elrirel.wifigolfscorer.service.TimeService;

import com.sydazo.broid.Broid;

import java.util.List;

public class BaseApp extends Application {

	/**
	 * Static so any class can read them without a context; filled from the display metrics in
	 * onCreate.
	 */
	public static int display_width;
	public static int display_height;
	private String versionName;

	private Intent timeService = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Broid.onCreate(this);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A lookup failure is ignored and leaves versionName null, which getVersionName
			// reports as "1.0".
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		DisplayMetrics metric = getResources().getDisplayMetrics();
		display_width = metric.widthPixels;
		display_height = metric.heightPixels;

		if (timeService == null) {
			timeService = new Intent(this, TimeService.class);
		}

		if (!serviceIsRunning(TimeService.class.getName())) {
			startService(timeService);
		}

	}

	public String getVersionName() {
		return versionName == null ? "1.0" : versionName;
	}

	private boolean serviceIsRunning(String serviceClassName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the at most 30 services returned are compared by class name, so a match beyond that
		// count is missed.
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
			if (serviceInfo.service.getClassName().toString().equals(serviceClassName)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

}
