/*
 * POST parameters for /scoresave.php carrying a score for one player on one hole of a match round.
 * type defaults to "M"; caching off, 5000 timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class ScoreSaveEntry {

	public static final String METHOD_URL = "/scoresave.php";
	
	public String url;
	public String match_id;
	public String round_id;
	public String hole_id;
	public String player_id;
	public String score;
	/**
	 * 人员type
	 */
	public String type = "M";
	
	public String cuser;
}
