/*
 * Serializable table row backing up a hole-by-hole score entry that still has to reach the server.
 * It holds the request fields, the pager and list position it came from, an operation flag and the
 * server url.
 */
package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Table;

import java.io.Serializable;

@Table
public class ScoreErrorBackupForHoleScore implements Serializable {

	private static final long serialVersionUID = -7045681189541601047L;

	/**
	 * 逐洞型录入成绩备份类
	 */
	public String match_id;// 比赛ID
	public String round_id;// 轮次ID
	public String player_id;// 球员ID
	public String hole_id;// 洞号ID
	public String score;// 成绩
	public String cuser;// PDA帐号
	public int pager_position;
	public int list_position;
	public int flag;
	public String matchCodeUrl;
}
