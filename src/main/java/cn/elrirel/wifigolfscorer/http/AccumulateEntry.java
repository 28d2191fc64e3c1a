/*
 * Parameters for the /alllist request: mtid, gpid and lang, sent by POST with caching off and 5000
 * timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class AccumulateEntry {
	public static final String METHOD_URL = "/alllist";
	public String url;
	public String mtid;
	public String gpid;
	public String lang;
}
