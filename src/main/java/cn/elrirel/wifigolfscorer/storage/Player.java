/*
 * Serializable table row for one player in a group: name, order, the current single-hole score (a
 * single space until set), topar and line.
 */
package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Table;

import java.io.Serializable;

@Table
public class Player implements Serializable{
	private static final long serialVersionUID = 1L;
	public String id; // ID
	public String name; // 球员姓名
	public String seq; // 顺序
	public String score=" "; // 单洞成绩
	public String topar;
	public String groupid; // 分组ID
	public String line;
}
