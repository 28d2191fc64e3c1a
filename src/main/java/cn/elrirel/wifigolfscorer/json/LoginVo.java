/*
 * A login reply carrying user and group ids, the start hole, and lists of players and holes, plus
 * maxno and error as nullable Integers.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: LoginVo<br>
 * 描述: 登入返回參數<br>
 */
public class LoginVo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String				userid;
	public String				gpid;
	public String				gpseq;
	public String				starthole;
	public ArrayList<Player>	player;
	public ArrayList<Hole>		hole;
	public Integer				maxno;
	public Integer				error;

	/*****陰影類*****/
	public class Player {
		public String id;
		public String name;
		public String gpid;
		public String seq;
		public String line;
		public String score;
		public String topar;
	}
	/** 陰影類 */
	public class Hole {
		public String type;
		public Integer par;
		public Integer id;
		public String	round;
	}
}
