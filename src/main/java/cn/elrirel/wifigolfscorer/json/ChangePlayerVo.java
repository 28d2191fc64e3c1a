package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: ChangePlayerVo<br>
 * 描述: 切换球员结果<br>
 */
public class ChangePlayerVo implements Serializable {
	private static final long serialVersionUID = 7847716047710887992L;
	public String gpid;
	public String gpseq;
	/**
	 * Boxed Integer, so result may be null; compare it with equals, not ==.
	 */
	public Integer result;
}
