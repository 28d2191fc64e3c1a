/*
 * One player's result on one hole, all as strings: hole, group and player ids, the player's name,
 * the score and the topar value.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: GetOneHoleScoreMulVo<br>
 * 描述: 一つのホール成績返回消息(多PIN分組)<br>
 */
public class GetOneHoleScoreMulVo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String		hole_id;
	public String		group_id;
	public String		player_id;
	public String		player_name;
	public String		score;
	public String		topar;

}
