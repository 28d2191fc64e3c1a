/*
 * GET parameters for /referee/putcallreferee1.php with name, position, matchid and hole; cache and
 * timeouts stay at annotation defaults.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "GET")
public class PutCallRefereeEntry {

	public static final String METHOND_URL = "/referee/putcallreferee1.php";
	
	/**
	 * 请求的path
	 */
	public String url;
	/**
	 * 请求人
	 */
	public String name;
	/**
	 * 请求人职位
	 */
	public String position;
	/**
	 * 比赛ID
	 */
	public String matchid;

	/**
	 * 球洞ID
	 */
	public String hole;
}
