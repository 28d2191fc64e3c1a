/*
 * POST parameters for /player_nogroup.php by match and round, with 30000 timeouts against the 5000
 * on entries such as RankEntry.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 30000, socketTimeout = 30000)
public class NoGroupPlayerEntry {

	public static final String METHOD_URL = "/player_nogroup.php";

	public String url;
	public String match_id;
	public String round_id;
}
