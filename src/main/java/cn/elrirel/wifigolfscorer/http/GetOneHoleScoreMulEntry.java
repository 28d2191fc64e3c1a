/*
 * POST parameters for /getoneholescoremul_new.php naming match, round, group and hole ids plus
 * pid; caching off, timeouts left at annotation defaults.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", cache = false)
public class GetOneHoleScoreMulEntry {

	public static final String METHOD_URL = "/getoneholescoremul_new.php";

	public String url;
	public String match_id;
	public String round_id;
	public String group_id;
	public String hole_id;
	public String pid;
}
