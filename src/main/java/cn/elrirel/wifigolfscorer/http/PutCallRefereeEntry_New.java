/*
 * GET parameters for the sendSMSwifi.php request with ginfo, place and hole; cache and timeouts
 * stay at annotation defaults.
 */
package cn.elrirel.wifigolfscorer.http;

import com.sydazo.broid.annotation.HttpRequestEntry;

@HttpRequestEntry(mode = "GET")
public class PutCallRefereeEntry_New {

	public static final String METHOND_URL = "/clpga/admin/android_pda_weixin/sendSMSwifi.php";
	
	/**
	 * 请求的path
	 */
	public String url;
	/**
	 * 请求信息
	 */
	public String ginfo;
	/**
	 * 请求地点
	 */
	public String place;
	/**
	 * 球洞ID
	 */
	public String hole;
}
