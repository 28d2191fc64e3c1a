package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.elrirel.wifigolfscorer.act.ChangePlayerAct;

/**
 * 把触摸事件转交给按下位置那一行的滑动视图(ChangePlayerAct)
 */
public class ListViewCompatTwoButtons extends ListView {

	private SlideViewTwoButtons mFocusedItemView;

	public ListViewCompatTwoButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			mFocusedItemView = position == INVALID_POSITION ? null
					: ((ChangePlayerAct.RemovePlayerItem) getItemAtPosition(position)).slideView;
		}
		if (mFocusedItemView != null) {
			mFocusedItemView.onRequireTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
