package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: CreatePersonalMatchVo<br>
 * 描述: 新建個人稱動返回消息<br>
 */
public class CreatePersonalMatchVo implements Serializable {
	private static final long serialVersionUID = -6561396165460906921L;
	/**
	 * Both identifiers arrive as text rather than numbers.
	 */
	public String matchid;
	public String matchcode;
}
