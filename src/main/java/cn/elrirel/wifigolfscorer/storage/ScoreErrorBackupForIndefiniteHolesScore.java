/*
 * Serializable table row backing up a channel-type score save or clear that still has to be sent
 * to matchCodeUrl. The receiver selects rows by pager_position and list_position.
 */
package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Table;

import java.io.Serializable;

@Table
public class ScoreErrorBackupForIndefiniteHolesScore implements Serializable {

	private static final long serialVersionUID = 2342768709540286013L;

	/**
	 * 通道型录入成绩备份类
	 */
	public String match_id;// 比赛ID
	public String round_id;// 轮次ID
	public String player_id;// 球员ID
	public String hole_id;// 洞号ID
	public String score;// 成绩
	public String cuser;// PDA帐号
	public int pager_position;
	public int list_position;
	/**
	 * Also indexes the receiver's static score arrays, and is part of the key that deletes the row
	 * after a successful resend.
	 */
	public int hole_index;// 通道坐标
	public int flag;// 1:保存成绩 2:清除成绩
	public String matchCodeUrl;
}
