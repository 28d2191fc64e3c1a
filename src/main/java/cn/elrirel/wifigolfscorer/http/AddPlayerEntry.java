/*
 * POST parameters for /player_addnew.php: match and round ids, cuser and player_name, with caching
 * off and 5000 timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class AddPlayerEntry {

	public static final String METHOD_URL = "/player_addnew.php";

	public String url;
	public String match_id;
	public String round_id;
	public String cuser;
	public String player_name;
}
