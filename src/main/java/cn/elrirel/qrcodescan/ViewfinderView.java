package cn.elrirel.qrcodescan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描框：框外半透明遮罩、四角标记、上下移动的扫描线和提示文字
 */
public class ViewfinderView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mMaskColor;
	private final Drawable mScanLine;
	private final float mDensity;
	private int mLineOffset;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskColor = getResources().getColor(R.color.viewfinder_mask);
		mScanLine = getResources().getDrawable(R.drawable.qrcode_scan_line);
		mDensity = getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight(), side = Math.min(w, h) * 5 / 8;
		int left = (w - side) / 2, top = (h - side) / 2, right = left + side, bottom = top + side;
		mPaint.setColor(mMaskColor);
		canvas.drawRect(0, 0, w, top, mPaint);
		canvas.drawRect(0, top, left, bottom, mPaint);
		canvas.drawRect(right, top, w, bottom, mPaint);
		canvas.drawRect(0, bottom, w, h, mPaint);

		int corner = (int) (20 * mDensity), thick = (int) (4 * mDensity);
		mPaint.setColor(Color.GREEN);
		for (int i = 0; i < 4; i++) {
			int x = i % 2 == 0 ? left : right - corner, y = i < 2 ? top : bottom - thick;
			canvas.drawRect(x, y, x + corner, y + thick, mPaint);
			x = i % 2 == 0 ? left : right - thick;
			y = i < 2 ? top : bottom - corner;
			canvas.drawRect(x, y, x + thick, y + corner, mPaint);
		}

		int lineHeight = Math.max(mScanLine.getIntrinsicHeight(), (int) (2 * mDensity));
		mLineOffset = (mLineOffset + (int) (5 * mDensity)) % Math.max(1, side - lineHeight);
		mScanLine.setBounds(left + thick, top + mLineOffset, right - thick, top + mLineOffset + lineHeight);
		mScanLine.draw(canvas);

		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(16 * mDensity);
		String text = getResources().getString(R.string.scan_text);
		canvas.drawText(text, (w - mPaint.measureText(text)) / 2, bottom + 30 * mDensity, mPaint);

		postInvalidateDelayed(20, left, top, right, bottom);
	}
}
