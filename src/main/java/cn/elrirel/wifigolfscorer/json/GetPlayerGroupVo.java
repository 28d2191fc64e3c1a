/*
 * One group: its group_id and gp_seq, plus a list of players, each with id, name and topar as
 * strings.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: GetPlayerGroupVo<br>
 * 描述: 獲取球員分組信息<br>
 */
public class GetPlayerGroupVo implements Serializable {
	private static final long serialVersionUID = 1L;
	public ArrayList<Player>	player;
	public String				gp_seq;
	public String				group_id;

	/**
	 * Inner (non-static) class, so each Player belongs to an enclosing GetPlayerGroupVo.
	 */
	public class Player implements Serializable {

		private static final long serialVersionUID = 1L;
		public String		id;
		public String		name;
		public String		topar;

	}
}
