/*
 * POST parameters for the init call. SplashAct sets url to the full address and match_code from
 * the stored MatchCode.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, session = 60000, connectionTimeout = 5000, socketTimeout = 5000)
public class InitEntry {

	public static final String METHOD_URL = "/init.php";

	public String url; 
	/**
	 * 比赛编码
	 */
	public String match_code;
}
