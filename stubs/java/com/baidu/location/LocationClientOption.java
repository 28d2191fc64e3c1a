package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK, which can't be had here: LoginAct's location options.
 * Only the scan span is used (how often LocationClient reports); the other settings are accepted and
 * have no effect, since the stand-in reports Android's own last known location as it is.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	int mScanSpan;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int span) {
		mScanSpan = span;
	}

	public void setIsNeedAddress(boolean need) {
	}

	public void setOpenGps(boolean open) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIsNeedLocationDescribe(boolean need) {
	}

	public void setIsNeedLocationPoiList(boolean need) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}

	public void setEnableSimulateGps(boolean enable) {
	}
}
