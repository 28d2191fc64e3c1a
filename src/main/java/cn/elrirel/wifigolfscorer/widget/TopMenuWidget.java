/*
 * Full-screen menu in which each entry ends the activity with its own result code, read by the
 * launching activity in its result callback. The codes run one after another from 61: AFRESH 61,
 * CUTOVER 62, LOOK 63, CALL 64, EXIT 65, REFRESH 66 and ACCUMULATE 67. This keeps them apart from
 * the platform's RESULT_OK (-1) and RESULT_CANCELED (0). Tapping the content area, pressing the
 * back or menu key, and choosing the about entry all return RESULT_CANCELED.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.elrirel.wifigolfscorer.act.AboutAct;

import com.ixvelin.golf.R;

public class TopMenuWidget extends Activity implements View.OnClickListener {
	public static final int RESULT_CODE_AFRESH = 61;
	/**
	 * Each code is the previous one plus one, so adding a code in the middle shifts every later
	 * value.
	 */
	public static final int RESULT_CODE_CUTOVER = RESULT_CODE_AFRESH + 1;
	public static final int RESULT_CODE_LOOK = RESULT_CODE_CUTOVER + 1;
	public static final int RESULT_CODE_CALL = RESULT_CODE_LOOK + 1;
	public static final int RESULT_CODE_EXIT = RESULT_CODE_CALL + 1;
	public static final int RESULT_CODE_REFRESH = RESULT_CODE_EXIT + 1;
	public static final int RESULT_CODE_ACCUMULATE = RESULT_CODE_REFRESH + 1;//累计成绩
	private LinearLayout afresh, cutover, look, call, exit, about, refresh,
			accumulate;
	private RelativeLayout mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_menu);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// Every view looked up here must exist in top_menu, because each one is used straight away
		// to attach this listener.
		mContent = (RelativeLayout) findViewById(R.id.content);
		afresh = (LinearLayout) findViewById(R.id.afresh);
		cutover = (LinearLayout) findViewById(R.id.cutover);
		look = (LinearLayout) findViewById(R.id.look);
		call = (LinearLayout) findViewById(R.id.call);
		exit = (LinearLayout) findViewById(R.id.exit);
		about = (LinearLayout) findViewById(R.id.about);
		refresh = (LinearLayout) findViewById(R.id.refresh);
		accumulate = (LinearLayout) findViewById(R.id.accumulate);

		mContent.setOnClickListener(this);
		afresh.setOnClickListener(this);
		cutover.setOnClickListener(this);
		look.setOnClickListener(this);
		call.setOnClickListener(this);
		exit.setOnClickListener(this);
		about.setOnClickListener(this);
		refresh.setOnClickListener(this);
		accumulate.setOnClickListener(this);
	}

	/**
	 * 菜单键返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both the menu key and the back key close the menu with RESULT_CANCELED and report the
		// key as handled, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 空白处
		case R.id.content:
			// Tapping the empty area around the entries dismisses the menu the same way as the
			// back key.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.call:
			setResult(RESULT_CODE_CALL);
			finish();
			break;
		case R.id.refresh:
			setResult(RESULT_CODE_REFRESH);
			finish();
			break;
		// 重新分组
		case R.id.afresh:
			setResult(RESULT_CODE_AFRESH);
			finish();
			break;
		case R.id.cutover:
			setResult(RESULT_CODE_CUTOVER);
			finish();
			break;
		case R.id.look:
			setResult(RESULT_CODE_LOOK);
			finish();
			break;
		case R.id.about:
			// Opens the about screen directly instead of returning a code, then closes the menu as
			// cancelled so the caller takes no action.
			startActivity(new Intent(TopMenuWidget.this, AboutAct.class));
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.accumulate:
			setResult(RESULT_CODE_ACCUMULATE);
			finish();
			break;

		case R.id.exit:
			setResult(RESULT_CODE_EXIT);
			finish();
			break;
		// Views without a matching id leave the menu open and set no result.
		default:
			break;
		}

	}
}
