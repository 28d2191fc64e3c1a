/*
 * POST login parameters for /loginnew.php: match_id, user, pwd, language and pdamode, the one int
 * field; caching off.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false)
public class LoginEntry {

	public static final String METHOD_URL = "/loginnew.php";
	public String url;
	public String match_id;
	public String user;
	public String pwd;
	public int pdamode;
	public String language;
}
