package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: PutCallRefereeVo<br>
 */
public class PutCallRefereeVo implements Serializable {

	private static final long serialVersionUID = 9161300664390312747L;
	/**
	 * The only value returned is an id, held as text.
	 */
	public String id;
}
