/*
 * Shows an overlay menu as its own activity and tells the caller the user's choice only through
 * the result code, with no result data. Tapping the photo entry finishes with
 * RESULT_CODE_SELECTFROMPHOTO. Tapping the surrounding content area, or pressing Menu or Back,
 * finishes with RESULT_CANCELED.
 */
package cn.elrirel.qrcodescan.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.elrirel.qrcodescan.R;

public class TopMenuWidget extends Activity implements View.OnClickListener {

	private RelativeLayout mContent;
	private LinearLayout selectFromPhoto;
	public static final int RESULT_CODE_SELECTFROMPHOTO = 61;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_top_menu);
		initView();
	}

	private void initView() {
		mContent = (RelativeLayout) findViewById(R.id.content);
		selectFromPhoto = (LinearLayout) findViewById(R.id.photo);
		mContent.setOnClickListener(this);
		selectFromPhoto.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and Back both take the cancel path and consume the event; every other key keeps the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			this.setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.content) {
			this.setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.photo) {
			this.setResult(RESULT_CODE_SELECTFROMPHOTO);
			finish();
		}
	}
}
