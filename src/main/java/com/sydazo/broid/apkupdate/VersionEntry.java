package com.sydazo.broid.apkupdate;

import com.sydazo.broid.annotation.HttpRequestEntry;

/**
 * 检测版本升级API
 */

@HttpRequestEntry(mode = "GET", cache = false, connectionTimeout = 5*1000, socketTimeout = 5*1000)
public class VersionEntry {
	
	/**
	 * BroidUpdateAgent appends the same path to the host itself and does not read this constant.
	 */
	public static final String METHOD_URL = "/api/appupdate/index.php/Home/getUpdateInfo";
	public String url;
	
	// set from Broid.mAppKey
	public String appkey;

	// set from Broid.mChannel
	public String channel;

	// set from Broid.mVersionCode
	public String oldversioncode;
}
