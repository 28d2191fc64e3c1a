/*
 * POST parameters for /getcourseinfo.php keyed by match_id; session is 1000 × 3600 = 3600000,
 * caching off.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "POST", session = 1000l * 3600, cache = false)
public class GetCourseInfoEntry {

	public static final String METHOD_URL = "/getcourseinfo.php";
	public String url;
	public String match_id;
}
