/*
 * Draws the index strings stacked in equal cells and turns touch positions into cell indices. The
 * listener and the optional TextView are updated only when the touched cell changes. Lifting or
 * cancelling the touch clears the highlight and hides the TextView.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvelin.golf.R;

import java.util.List;

/**
 * 右侧字母索引条：按下或滑过某个字母时通知监听器，并在对话框TextView中显示该字母
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private String[] mLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * -1 means no cell is selected, so no letter is drawn highlighted.
	 */
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener mListener;

	public SideBar(Context context) {
		super(context);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setIndexStrings(List<String> letters) {
		mLetters = letters.toArray(new String[letters.size()]);
		// The old selection index may not exist in the new list, so it is cleared.
		mChoose = -1;
		requestLayout();
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mLetters.length == 0) {
			return;
		}
		float singleHeight = (float) getHeight() / mLetters.length;
		// The text size is 70% of the smaller of the cell height and the view width, so letters
		// fit in narrow views too.
		mPaint.setTextSize(Math.min(singleHeight, getWidth()) * 0.7f);
		for (int i = 0; i < mLetters.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.rgb(33, 65, 98));
			float x = (getWidth() - mPaint.measureText(mLetters[i])) / 2;
			// Centres the baseline in cell i. Ascent is negative, so subtracting ascent and
			// descent leaves half the text height on each side.
			float y = singleHeight * i + (singleHeight - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(mLetters[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			mChoose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		setBackgroundResource(R.drawable.sidebar_background);
		// Example: with a 540 px tall bar, 27 letters and y = 100, 100/540·27 = 5, which selects
		// "E". A finger above or below the bar gives an index out of range and is ignored.
		int c = (int) (event.getY() / getHeight() * mLetters.length);
		if (c != mChoose && c >= 0 && c < mLetters.length) {
			mChoose = c;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(mLetters[c]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(mLetters[c]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Returning true for ACTION_DOWN keeps this view receiving the moves and the final lift.
		return true;
	}
}
