/*
 * POST parameters for /hole_by_hole.php selecting one player_id within a match and round; caching
 * off, 5000 timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class HoleByHoleEntry {

	public static final String METHOD_URL = "/hole_by_hole.php";

	public String url;
	public String match_id;
	public String round_id;
	public String player_id;
}
