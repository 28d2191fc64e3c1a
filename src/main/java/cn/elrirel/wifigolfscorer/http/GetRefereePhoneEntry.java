/*
 * POST request for /referee/getrefereephoneno.php, kept in METHOND_URL, carrying only url; caching
 * off.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false)
public class GetRefereePhoneEntry {
	public static final String METHOND_URL = "/referee/getrefereephoneno.php";
	public String url;

}
