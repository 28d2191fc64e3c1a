/*
 * Parameters for /playerdaily.php, sent by GET with caching off and 5000 timeouts, carrying
 * match_id, pl_id and method besides url.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "GET", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class AddIntegrationActivityEntry {

	public static final String METHOD_URL = "/playerdaily.php";

	public String url;
	/**
	 * 比赛ID
	 */
	public String match_id;
	/**
	 * 选手ID
	 */
	public String pl_id;
	public String method;

}
