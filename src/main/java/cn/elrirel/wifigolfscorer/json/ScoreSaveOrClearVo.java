package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: ScoreSaveOrClearVo<br>
 * 描述: 保存或清空成績返回參數體<br>
 */
public class ScoreSaveOrClearVo implements Serializable {
	private static final long serialVersionUID = 5944314843833511454L;

	/** 保存清除成功為1，失敗這里0 */
	public Integer result;
	/**
	 * The retry receiver copies topar into this player's row on every loaded page.
	 */
	public String topar;
}
