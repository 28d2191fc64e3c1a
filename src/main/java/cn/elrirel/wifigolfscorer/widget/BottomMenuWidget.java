/*
 * Offers a single action button labelled with the TEXT extra and returns the choice to the caller.
 * Choosing it finishes with REULST_CODE_COMPLETE and an intent that carries the same text back
 * under TEXT. The cancel button, the content area and the back key all finish with
 * REULST_CODE_CANCEL and no data.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

/**
 * 底部弹窗
 * 
 */
public class BottomMenuWidget extends Activity implements OnClickListener {

	public static final String TEXT = "text";
	public static final int REULST_CODE_COMPLETE = 0;
	public static final int REULST_CODE_CANCEL = 1;

	private String mText;

	private RelativeLayout mContent;
	private Button mComplete;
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
		// Null or empty text ends onCreate before the layout is set, so mComplete and the other
		// view fields stay null.
		if (EmptyUtils.isEmpty(mText)) {
			return;
		}

		setContentView(R.layout.bottom_menu);

		mContent = (RelativeLayout) findViewById(R.id.content);
		mComplete = (Button) findViewById(R.id.button_complete);
		mCancel = (Button) findViewById(R.id.button_cancel);

		mComplete.setText(mText);

		mContent.setOnClickListener(this);
		mComplete.setOnClickListener(this);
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
		if (v.getId() == R.id.button_complete) {
			Intent intent = new Intent();
			// Echoes the label that was passed in, so the result holds exactly the string the
			// caller supplied.
			intent.putExtra(TEXT, mText);
			setResult(REULST_CODE_COMPLETE, intent);
			finish();
		} else {
			// The cancel button and the content area both end up here, so they give the same
			// result as the back key.
			onBackPressed();
		}
	}

}
