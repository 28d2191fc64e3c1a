/*
 * Reuses the parent list's touch forwarding, but reads the slide view from
 * ChangePlayerAct.RemovePlayerItem rows.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.elrirel.wifigolfscorer.act.ChangePlayerAct;

/**
 * 把触摸事件转交给按下位置那一行的滑动视图(ChangePlayerAct)
 */
public class ListViewCompatTwoButtons extends ListViewCompat_Wanmabenteng {

	public ListViewCompatTwoButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SlideView slideViewAt(int position) {
		// Every adapter item in this list must be a ChangePlayerAct.RemovePlayerItem.
		return ((ChangePlayerAct.RemovePlayerItem) getItemAtPosition(position)).slideView;
	}
}
