/*
 * Adds a clear icon to the right compound-drawable slot. The icon shows only while there is text,
 * and lifting a finger over it empties the field.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvelin.golf.R;

/**
 * 右侧带清除按钮的输入框：有内容时显示，点击清空内容
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A right drawable from the layout is used if one is set; otherwise a built-in fallback is
		// used.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.emotionstore_progresscancelbtn);
		}
		// setCompoundDrawables draws using the drawable's own bounds, so bounds are set here.
		// Without an intrinsic size, the fallback is a square the size of the text.
		int w = mClearDrawable.getIntrinsicWidth() > 0 ? mClearDrawable.getIntrinsicWidth() : (int) getTextSize();
		int h = mClearDrawable.getIntrinsicHeight() > 0 ? mClearDrawable.getIntrinsicHeight() : w;
		mClearDrawable.setBounds(0, 0, w, h);
		setClearIconVisible(length() > 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The slot is checked first, so a touch on the hidden icon's area does nothing while the
		// field is empty.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			int right = getWidth() - getPaddingRight();
			// Hits the horizontal strip between the right padding and one icon width to its left.
			// The y position is not checked.
			if (event.getX() > right - mClearDrawable.getBounds().width() && event.getX() < right) {
				setText("");
			}
		}
		// The event still goes to EditText, so focus and cursor handling work as usual after a
		// clear.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (mClearDrawable != null) { // 构造过程中也会回调
			setClearIconVisible(text.length() > 0);
		}
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Only the right slot changes. The left, top and bottom drawables are passed back
		// unchanged.
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}
}
