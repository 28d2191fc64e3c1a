/*
 * A horizontal list row whose content can be dragged left to uncover the holder view on its right.
 * The host list passes touch events to onRequireTouchEvent, where a mostly horizontal drag scrolls
 * the row between 0 and the holder's width. On release the row animates fully open or shut through
 * a Scroller that computeScroll advances frame by frame. A listener hears START_SCROLL on touch
 * down and ON or OFF on release.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ixvelin.golf.R;

/**
 * 可向左滑出右侧按钮区(holder)的列表行，触摸事件由所在的ListView转交
 */
public class SlideView extends LinearLayout {
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	/**
	 * A move counts as horizontal only when |dx| is at least TAN times |dy|.
	 */
	private static final int TAN = 2;

	private LinearLayout mViewContent;
	private View mHolder;
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	private int mLastX;
	private int mLastY;

	public SlideView(Context context) {
		this(context, R.layout.add_player_slide_view_merge);
	}

	/**
	 * The merge layout is inflated straight into this horizontal row and must contain view_content
	 * and holder.
	 */
	protected SlideView(Context context, int layout) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(context);
		View.inflate(context, layout, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mHolder = findViewById(R.id.holder);
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener listener) {
		mOnSlideListener = listener;
	}

	/** 收起按钮区 */
	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int scrollX = getScrollX();
		int holderWidth = mHolder.getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			notifySlide(SLIDE_STATUS_START_SCROLL);
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = x - mLastX;
			int deltaY = y - mLastY;
			// Example: dx = 10 and dy = 6 give 10 < 12, so the move is ignored, while dx = 20
			// passes; mLastX and mLastY still update below, so deltas are always per event.
			if (Math.abs(deltaX) < Math.abs(deltaY) * TAN) {
				break;
			}
			// A left drag has a negative deltaX and raises scrollX; the clamp keeps the row
			// between shut (0) and fully open (holderWidth).
			scrollTo(Math.max(0, Math.min(holderWidth, scrollX - deltaX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With holderWidth 200 the row snaps open only past 150, so scrollX 160 opens and 150
			// shuts; the listener hears the target state before the animation ends.
			int newScrollX = scrollX - holderWidth * 0.75 > 0 ? holderWidth : 0;
			smoothScrollTo(newScrollX);
			notifySlide(newScrollX == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
			break;
		}
		mLastX = x;
		mLastY = y;
	}

	private void notifySlide(int status) {
		if (mOnSlideListener != null) {
			mOnSlideListener.onSlide(this, status);
		}
	}

	private void smoothScrollTo(int destX) {
		int delta = destX - getScrollX();
		// Takes 3 ms per pixel, e.g. 600 ms for 200 px; invalidate leads to computeScroll.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
