/*
 * POST parameters for /player_nogroup_add.php, pairing player_oid with player_nid inside a match,
 * round, group_id and group_line, plus cuser; caching off, 5000 timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class ChangePlayerEntry {

	public static final String METHOD_URL = "/player_nogroup_add.php";

	public String url;
	public String match_id;
	public String round_id;
	public String player_oid;
	public String player_nid;
	public String cuser;
	public String group_id;
	public String group_line;
}
