package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK, which can't be had here: AboutAct's answer to a check
 * (status 0 update, 1 none, 2 no Wi-Fi, 3 time-out).
 */
public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
