/*
 * Table row describing one hole: its number, par, round, channel-type marker and yards.
 */
package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Column;
import com.sydazo.broid.annotation.Table;

@Table
public class Hole {
	public int id; // 洞号
	public int par; // Par
	public String round; // 轮套ID
	public String type;//通道型标识号

	@Column("0")
	public int yards; // 码数
}
