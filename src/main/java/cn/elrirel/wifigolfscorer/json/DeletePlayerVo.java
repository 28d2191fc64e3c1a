package cn.elrirel.wifigolfscorer.json;

import java.io.Serializable;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.json<br>
 * 類: DeletePlayerVo<br>
 * 描述: 退賽返回消息<br>
 */
public class DeletePlayerVo implements Serializable {
	private static final long serialVersionUID = -3393676733954056856L;
	//退賽成功1，退賽失敗0
	public int result;
}
