/*
 * Keeps a copy of the current section header drawn over the top of the list while it scrolls. The
 * adapter must implement PinnedSectionListAdapter to mark header view types. After the children
 * are drawn, dispatchDraw finds the nearest header at or above the first visible row and builds or
 * reuses a detached view for it. It then draws that view, shifted up when the next header runs
 * into it.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 滚动时把当前分组的标题固定在顶部的ListView，下一个标题到达时将其顶上去
 */
public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private View mPinnedView;
	private int mPinnedPosition = INVALID_POSITION;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A new adapter can have different rows, so the cached header is dropped.
		mPinnedView = null;
		mPinnedPosition = INVALID_POSITION;
		super.setAdapter(adapter);
	}

	private boolean isPinned(int position) {
		// Any adapter set on this list must implement PinnedSectionListAdapter, or this cast
		// fails.
		PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		if (getAdapter() == null || getChildCount() == 0) {
			return;
		}
		// 向上找到当前所在分组的标题
		int section = first;
		while (section >= 0 && !isPinned(section)) {
			section--;
		}
		// No overlay is drawn when no header lies above, or when the header is itself the first
		// row and still fully visible below the top padding.
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		// The header view is built only when the section changes. It is measured to the padded
		// width and whatever height it needs.
		if (section != mPinnedPosition || mPinnedView == null) {
			mPinnedView = getAdapter().getView(section, null, this);
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
			mPinnedPosition = section;
		}
		// 下一个标题出现时把固定的标题顶上去
		int offset = 0;
		for (int i = Math.max(first, section + 1); i <= getLastVisiblePosition(); i++) {
			if (isPinned(i)) {
				// The next header's distance from the top padding. Example: with a 40 px pinned
				// header and the next header at 25 px, offset is 25 − 40 = −15, so 15 px of the
				// pinned header move out of view.
				int top = getChildAt(i - first).getTop() - getPaddingTop();
				if (top < mPinnedView.getHeight()) {
					offset = top - mPinnedView.getHeight();
				}
				// Only the first header below the pinned section is checked.
				break;
			}
		}
		// save and restore keep the shift from affecting anything drawn after the list.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		mPinnedView.draw(canvas);
		canvas.restore();
	}
}
