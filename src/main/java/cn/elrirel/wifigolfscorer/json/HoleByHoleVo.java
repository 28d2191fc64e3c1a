/*
 * Holds one player's hole-by-hole scorecard: eighteen per-hole strings, the out and in totals, the
 * overall total, and the to-par value.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: HoleByHoleVo<br>
 * 描述: 球員逐洞成績<br>
 */
public class HoleByHoleVo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String topar;
	public String h1, h2, h3, h4, h5, h6, h7, h8, h9;
	public String h10, h11, h12, h13, h14, h15, h16, h17, h18;
	public String total;
	public int out;
	public int in;
}
