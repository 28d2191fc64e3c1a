/*
 * Stateless helpers for match code parsing, request URL building, score arithmetic and display,
 * device identification, locale mapping and pinyin conversion of Chinese names. Each works only
 * from its arguments and the given context.
 */
package cn.elrirel.wifigolfscorer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.elrirel.wifigolfscorer.storage.MatchCode;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.JSONObject;

public class Utils {

	/**
	 * Splits at the last dot, so "club.a.7" gives "club.a" and "7". A code with no dot, or whose
	 * last dot is its first character, returns null.
	 */
	public static final String[] resolveMatchCode(String code) {
		int i = code.lastIndexOf(".");
		String[] result = null;
		if (i > 0) {
			result = new String[2];
			result[0] = code.substring(0, i);
			result[1] = code.substring(i + 1);
		}
		return result;
	}

	public static final String resolveHttpUrl(String urlString, MatchCode matchCode) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append(matchCode.url).append(Common.BASE_PATH).append(urlString);
		return sb.toString();
	}

	public static final String clearScore(String topar, String score, int par) {
		// Removes one hole's strokes over par from a to-par total: topar "3", score "5" and par 4
		// give 3 - (5 - 4) = 2. Non-numeric input throws NumberFormatException.
		return String.valueOf(Integer.valueOf(topar) - (Integer.valueOf(score) - par));
	}

	/**
	 * 
	 * @Title:getDeviceInfo
	 * @Description:设备标识
	 * @param context
	 * @return
	 * @return:String
	 */
	public static String getDeviceInfo(Context context) {
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();

			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			// Falls back from the telephony device id to the Wi-Fi MAC address, then to
			// ANDROID_ID. Any exception makes the method return null.
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static boolean removeSpaceIsEmpty(String str) {
		if (TextUtils.isEmpty(str)) {
			return true;
		} else {
			str = str.replace(" ", "");
			return TextUtils.isEmpty(str);
		}
	}

	public static String getLocalLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Maps "zh" to "cn", "tw" to "tw", and every other language code to "en".
		return "zh".equals(language) ? "cn" : "tw".equals(language) ? "tw" : "en";
	}

	/**
	 * 
	 * @Title:getErrorScoreForShowScoreAct
	 * @Description:根据flag值获得差错码
	 * @param score
	 * @param flag
	 * @return
	 * @return:String
	 */
	public static String getErrorScoreForShowScoreAct(String score, int flag) {
		// Flag 1 shows the score, with "99" shown as "-". Flag 2 shows a single space. Flag 0 and
		// any other flag give an empty string.
		switch (flag) {
		case 0:
			return "";

		case 1:// 差错
			if ("99".equals(score)) {
				return "-";
			}
			return score;

		case 2:// 没打洞
			return " ";
		}
		return "";
	}

	public static boolean isChinese(char c) {
		int a = (int) c;
		// Inclusive range check on the char's code value; ASCII letters such as 'A' (65) fall
		// outside it.
		return a >= 19968 && a <= 40869;
	}

	public static String hanyuToPinyin(String name) {
		String pinyinName = "";
		char[] nameChar = name.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < nameChar.length; i++) {
			// Characters at or below 128 are dropped, so "Li明" keeps only the pinyin of its last
			// character. Only the first reading is used, and a lookup that throws skips that
			// character.
			if (nameChar[i] > 128) {
				try {
					pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return pinyinName;
	}

	public static String pinyinShort(String name) {
		String psx = "";
		char[] nameChar = name.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < nameChar.length; i++) {
			if (nameChar[i] > 128) {
				try {
					// Keeps the first letter of each reading, so a three-character Chinese name
					// gives three lowercase letters when every lookup succeeds.
					psx += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0].substring(0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return psx;
	}

}
