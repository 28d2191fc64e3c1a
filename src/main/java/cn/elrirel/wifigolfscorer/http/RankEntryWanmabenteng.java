/*
 * POST parameters for /score_wmb.php keyed only by match_id; caching off and 5000 timeouts.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false, connectionTimeout = 5000, socketTimeout = 5000)
public class RankEntryWanmabenteng {

	public static final String METHOD_URL = "/score_wmb.php";

	public String url;
	public String match_id;

}
