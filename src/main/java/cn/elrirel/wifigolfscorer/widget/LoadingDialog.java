/*
 * Dialog with its own style and layout that shows a single message line. The text can be set
 * before or after the dialog is created: setMessage stores it in mText, and onCreate copies mText
 * into the view once the view exists.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.ixvelin.golf.R;

/**
 * 弹窗
 * 
 */
public class LoadingDialog extends AlertDialog {

	private Context mContext;
	private String mText;
	
	private TextView mTextView;
	
	public LoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
		
		mContext = context;
	}

	/**
	 * 描述：onCreate.
	 * @param savedInstanceState
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loading_dialog);
		
		mTextView = (TextView) findViewById(R.id.text);
		mTextView.setText(mText);
	}

	/**
	 * 描述：setMessage.
	 * @param text
	 */
	public void setMessage(String text) {
		mText = text;
		// mTextView is only assigned in onCreate, so before then the text is held only in mText.
		if (null != mTextView) {
			mTextView.setText(text);
		}
		
	}

	/**
	 * 描述：setMessage.
	 * @param resid
	 */
	public void setMessage(int resid) {
		// Resolves the resource to a string now, so onCreate can show it if the view does not
		// exist yet.
		mText = mContext.getResources().getString(resid);
		
		if (null != mTextView) {
			mTextView.setText(resid);
		}
	}
	
	/**
	 * 描述：setCanceledOnTouchOutside.
	 * @param cancel
	 * @see android.app.Dialog#setCanceledOnTouchOutside(boolean)
	 */
	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		// Ignores the argument and always passes false, so touching outside never cancels this
		// dialog.
		super.setCanceledOnTouchOutside(false);
	}
}
