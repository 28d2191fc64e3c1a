/*
 * POST parameters for /player_groupnew.php with match_id and round_id; caching off, timeouts left
 * at defaults.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false)
public class GetPlayerGroupEntry {

	public static final String METHOD_URL = "/player_groupnew.php";
	public String url;
	public String match_id;
	public String round_id;
}
