/*
 * Shows the app version and offers two actions: a manual update check through the Umeng update
 * agent, and the Umeng feedback screen. onCreate turns the agent's auto-popup off and registers
 * one listener, so update results reach the user only through that listener. Tapping the check
 * button shows a loading dialog and then forces a check. The listener acts only while that dialog
 * is showing: it dismisses the dialog and turns the status code into either an update dialog or a
 * toast.
 */
package cn.elrirel.wifigolfscorer.act;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.ixvelin.golf.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * <p>
 * 关于页面：检查更新与意见反馈
 * </p>
 */
public class AboutAct extends BaseAct implements OnClickListener
{
	private LoadingDialog mLoadingDialog;
	private TextView mVer;
	private Button mUpdate;
	private Button mFeedback;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		mVer = (TextView)findViewById(R.id.ver);
		mVer.setText(getResources().getString(R.string.version) + AboutAct.this.getApp().getVersionName());
		mUpdate = (Button)findViewById(R.id.check);
		mFeedback = (Button)findViewById(R.id.feedback);
		mUpdate.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setMessage(R.string.checking);
		// With auto-popup off, the agent shows nothing on its own, so the listener below decides
		// what the user sees.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(final int updateStatus,final UpdateResponse updateInfo)
			{
				// A result that arrives when the dialog is not showing is ignored, so only checks
				// started from the button give feedback.
				if (mLoadingDialog.isShowing())
				{
					mLoadingDialog.dismiss();
					switch (updateStatus)
					{
					case 0: // 有更新
						UmengUpdateAgent.showUpdateDialog(AboutAct.this, updateInfo);
						break;
					case 1: // 无更新
						showLongToast(R.string.no_update);
						break;
					case 2: // 无wifi环境
						showLongToast(R.string.error_no_wifi);
						break;
					case 3: // 超时
						showLongToast(R.string.error_network);
						break;
					// Any other status only closes the dialog and shows nothing.
					default:
						break;
					}
				}
			}
		});
	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == R.id.check)
		{
			mLoadingDialog.show();
			UmengUpdateAgent.forceUpdate(this);
		}
		else
		{
			// Only the two buttons have this listener, so every click that is not on the check
			// button comes from the feedback button.
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
		}
	}
}
