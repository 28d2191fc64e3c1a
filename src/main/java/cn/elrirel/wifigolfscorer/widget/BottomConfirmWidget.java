/*
 * Shows a confirmation prompt whose text arrives in the TEXT string extra, and reports the user's
 * choice to the launching activity as a result code. Tapping OK returns REULST_CODE_OK (0).
 * Tapping Cancel, tapping the content area or pressing back all go through onBackPressed and
 * return REULST_CODE_CANCEL (1).
 */
package cn.elrirel.wifigolfscorer.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

/**
 * 底部弹窗
 * 
 */
public class BottomConfirmWidget extends Activity implements OnClickListener {

	/**
	 * Intent extra key that the caller must fill; onCreate reads it before building any view.
	 */
	public static final String TEXT = "text";
	public static final int REULST_CODE_OK = 0;
	public static final int REULST_CODE_CANCEL = 1;

	private String mText;

	private RelativeLayout mContent;
	private TextView mTips;
	private Button mOK;
	private Button mCancel;

	/**
	 * 描述：onCreate.
	 * 
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mText = getIntent().getStringExtra(TEXT);
		// With a null or empty extra, onCreate returns before setContentView, so no layout is
		// inflated and no view field or listener is set.
		if (EmptyUtils.isEmpty(mText)) {
			return;
		}

		setContentView(R.layout.bottom_confirm);

		mContent = (RelativeLayout) findViewById(R.id.content);
		mTips = (TextView) findViewById(R.id.tips_tv);
		mOK = (Button) findViewById(R.id.button_ok);
		mCancel = (Button) findViewById(R.id.button_cancel);

		mTips.setText(mText);

		mContent.setOnClickListener(this);
		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	/**
	 * 描述：onBackPressed.
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		setResult(REULST_CODE_CANCEL);
		finish();
	}

	/**
	 * 描述：onClick.
	 * 
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_ok) {
			setResult(REULST_CODE_OK);
			finish();
		} else {
			// Every other view with this listener, the cancel button and the content area, takes
			// the same cancel path as the back key.
			onBackPressed();
		}
	}

}
