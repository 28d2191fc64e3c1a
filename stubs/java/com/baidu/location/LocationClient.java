package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu location SDK, which can't be had here: LoginAct's location client. While
 * started it reports the device's newest last known location (Android's LocationManager, over all its
 * providers) to the registered listeners on the main thread, every scan span (once if the span is
 * under 1000 ms), and nothing while the device has none.
 */
public class LocationClient {

	private final Context mContext;
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mReport = new Runnable() {
		@Override
		public void run() {
			Location location = lastKnownLocation();
			// With no location there is no callback here; the Baidu client still calls back, with
			// an error type from getLocType.
			if (location != null) {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
					l.onReceiveLocation(new BDLocation(location));
				}
			}
			if (mStarted && mOption.mScanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.mScanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			mHandler.post(mReport);
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mReport);
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		if (lm != null) {
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
		}
		return newest;
	}
}
