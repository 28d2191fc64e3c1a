/*
 * POST parameters for /scorepercode.php: round_id, mt_id, per_code and mt_type; session is 1000 ×
 * 3600 = 3600000, caching off.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", session = 1000l * 3600, cache = false)
public class GetPlayerWithWifiGolfIDEntry {

	public static final String METHOD_URL = "/scorepercode.php";
	public String url;
	public String round_id;
	public String mt_id;
	public String per_code;
	public String mt_type;
}
