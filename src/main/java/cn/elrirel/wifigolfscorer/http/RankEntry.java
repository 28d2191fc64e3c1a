/*
 * POST parameters for /score_all.php filtered by match, round and group ids; caching off and 5000
 * timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class RankEntry {

	public static final String METHOD_URL = "/score_all.php";

	public String url;
	public String match_id;
	public String round_id;
	public String group_id;
}
