/*
 * Holds the server host names, API path prefixes, the base for player binding QR code URLs, the
 * time-change broadcast action and the referee call address used across the app.
 */
package cn.elrirel.wifigolfscorer;

public class Common {

	public static final String DOMAIN_FIRST = "www.scoring-host.example";
	public static final String DOMAIN_SECOND = "second.scoring-host.example";
	public static final String DOMAIN_THIRD = "third.scoring-host.example";

	public static final String BASE_PATH = "/pdainter_v201801";

	public static final String WIFIGOLF_BASE_PATH = "http://www.scoring-host.example/api/public";
	public static final String WIFIGOLF_LCD_PATH = "/lcdintegral/lcd";

	/**
	 * The player id is appended directly after the trailing "plid=".
	 */
	public static final String PLAYER_QR_CODE_URL = "http://www.qr-binding.example/scoring/" + Common.DOMAIN_FIRST + "/home/mobile/Weixin/Bind/index.html?clubApp=SAMPLECLUB&plid=";

	public static String TIME_CHANGED_ACTION = "cn.elrirel.wifigolfscorer.action.TIME_CHANGED_ACTION";

	public static final String CALL_REFEREE_IP = "203.0.113.10";

}
