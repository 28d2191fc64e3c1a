/*
 * One player entry as six string fields (cardno, name, group, firstletter, pl_id, psx), with no
 * methods and no checks on the values.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目:	WifiGolfScorer<br>
 * 包:　cn.elrirel.wifigolfscorer.json<br>
 * 類:	NoGroupPlayerVo<br>
 * 描述: 沒有屬於球員的特殊處理<br> 
 */
public class NoGroupPlayerVo implements Serializable{
	private static final long	serialVersionUID	= -6405201933557148383L;
	public String cardno;
    public String name;
    public String group;
    public String firstletter;
    public String pl_id;
    public String psx;
}
