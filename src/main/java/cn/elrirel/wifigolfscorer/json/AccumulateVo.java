/*
 * A server reply made of a status string and a data object holding two lists, gpplayers and
 * players, of the same Player type: integer id, name, and rank and points as text.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;
import java.util.List;

public class AccumulateVo implements Serializable {
	private static final long serialVersionUID = 2103150417537153021L;
	/**
	 * Created up front, so data is not null on a new instance.
	 */
	public PlayerData data = new PlayerData();
	public String status;

	/** 阴影类 */
	public class PlayerData implements Serializable {
		private static final long serialVersionUID = 8918875127028668209L;
		public List<Player> gpplayers;
		public List<Player> players;
	}

	public static class Player implements Serializable {
		private static final long serialVersionUID = -1671946651969264115L;
		public Integer pl_id;
		public String pl_name;
		public String rank;
		public String sumpoint;
	}
}
