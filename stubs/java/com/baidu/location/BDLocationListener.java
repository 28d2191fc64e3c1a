package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK, which can't be had here: LoginAct's listener for the
 * locations that LocationClient reports.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onConnectHotSpotMessage(String s, int i);
}
