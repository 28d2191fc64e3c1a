/*
 * One player's hole result as seven string fields (id, name, score, line, seq, gpid, topar), with
 * no methods and no checks on the values.
 */
package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目:	WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: GetOneHoleScoreWanmabentengVo<br>
 * 描述: 一つのホール成績返回消息<br>
 */
public class GetOneHoleScoreWanmabentengVo implements Serializable {

	private static final long serialVersionUID = -5752090158201318116L;

	public String		id;
	public String		name;
	public String		score;
	public String		line;
	public String		seq;
	public String		gpid;
	public String		topar;

}
