/*
 * POST parameters for /permatch.php: a per_code with latitude and longitude as strings, sent with
 * caching off and 5000 timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class CreatePersonalMatchEntry {

	public static final String METHOD_URL = "/permatch.php";

	public String url;
	public String per_code;
	public String latitude;
	public String longitude;
}
