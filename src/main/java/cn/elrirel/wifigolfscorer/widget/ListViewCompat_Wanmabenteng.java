/*
 * Extends ListView so that each touch sequence also goes to the slide view of the row where the
 * finger went down. That row is chosen on ACTION_DOWN and kept for the rest of the gesture.
 * Subclasses change only how a row's slide view is found.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.elrirel.wifigolfscorer.act.ChangePlayerAct_Wanmabenteng;

/**
 * 把触摸事件转交给按下位置那一行的滑动视图(ChangePlayerAct_Wanmabenteng)
 */
public class ListViewCompat_Wanmabenteng extends ListView {

	private SlideView mFocusedItemView;

	public ListViewCompat_Wanmabenteng(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			// A press outside any row clears the target, so later events in that gesture reach
			// only the list itself.
			mFocusedItemView = position == INVALID_POSITION ? null : slideViewAt(position);
		}
		if (mFocusedItemView != null) {
			// Every later event in the gesture goes to the same row, even after the finger moves
			// over other rows. The list then handles the event as well.
			mFocusedItemView.onRequireTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/** 该行的滑动视图 */
	protected SlideView slideViewAt(int position) {
		return ((ChangePlayerAct_Wanmabenteng.RemovePlayerItem) getItemAtPosition(position)).slideView;
	}
}
