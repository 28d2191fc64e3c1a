/*
 * Setup values for a match: id, name, start and end dates, type, score mode and round id as text,
 * with pdamode and error as nullable Integers.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: InitVo<br>
 * 描述: 初始化參數<br>
 */
public class InitVo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String	matchid;
	public String	matchname;
	public String	matchstartdate;
	public String	matchenddate;
	public String	matchtype;
	public Integer	pdamode;
	public String	matchscoremode;
	public String	roundid;
	public Integer	error;
}
