/*
 * Table row for a group, holding its code and order as strings.
 */
package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Table;

@Table
public class Group {
	public String id; // 分组コード
	public String seq; // 分组顺序
}
