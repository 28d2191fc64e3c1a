/*
 * The same sliding row, inflated from another merge layout that must also contain view_content and
 * holder.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.content.Context;

import com.ixvelin.golf.R;

/**
 * 滑出两个按钮(增加集团活动、移除)的列表行
 */
public class SlideViewTwoButtons extends SlideView {

	public SlideViewTwoButtons(Context context) {
		super(context, R.layout.add_player_slide_view_merge_twobuttons);
	}
}
