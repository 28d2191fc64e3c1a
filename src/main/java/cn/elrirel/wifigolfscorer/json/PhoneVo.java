package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: PhoneVo<br>
 * 描述: 獲得當前球員tel<br>
 */
public class PhoneVo implements Serializable {
	private static final long	serialVersionUID	= 1L;
	/**
	 * Kept as text so that leading zeros and symbols survive.
	 */
	public String tel;
}
