/*
 * A ranking table: lineno, display and rows as Integers, column headers in cols, and one entry per
 * player, keyed by id, with a list of string values.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;
import java.util.List;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: RankVo<br>
 * 描述: 個人總桿排行<br>
 */
public class RankVo implements Serializable {
	private static final long serialVersionUID = -4766421609459035500L;
	public Integer		lineno;
	public Integer		display;
	public Integer		rows;
	public List<String>	cols;
	public List<Player>	player;

	/**************** 陰影類*************************/
	public class Player implements Serializable {

		private static final long serialVersionUID = 8822622148604289603L;
		public String id;
		/**
		 * The cell texts for this player; nothing here ties the list's length to cols.
		 */
		public List<String> value;
	}

}
