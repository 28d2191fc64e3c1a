/*
 * A ranking split into two lists, JINJI and WEIJINJI, of the same Player type, where each entry
 * carries player, total and pos as strings.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;
import java.util.List;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: RankVoWanmabenteng<br>
 * 描述: 排行榜數據<br>
 */
public class RankVoWanmabenteng implements Serializable {
	private static final long serialVersionUID = -7342127151681875589L;
	public List<Player>	JINJI;
	public List<Player>	WEIJINJI;

	public class Player implements Serializable {

		private static final long serialVersionUID = -1282494174651428809L;
		public String player;
		public String total;
		public String pos;
	}
}
