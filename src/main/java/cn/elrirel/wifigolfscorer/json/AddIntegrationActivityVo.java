package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: AddIntegrationActivityVo<br>
 * 描述: 報名接口返回消息<br>
 */
public class AddIntegrationActivityVo implements Serializable {
	private static final long serialVersionUID = -500953629460573491L;
	/**
	 * Primitive int, so it reads 0 rather than null when never assigned.
	 */
	public int result;
}
