package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: AddPlayerVo<br>
 * 描述: 添加歸屬球員返回值<br>
 */
public class AddPlayerVo implements Serializable {
	private static final long serialVersionUID = -1148974740871113634L;
	/**
	 * player_id is text here, unlike the Integer pl_id in AccumulateVo.Player.
	 */
	public String player_id;
	public String result;
}
