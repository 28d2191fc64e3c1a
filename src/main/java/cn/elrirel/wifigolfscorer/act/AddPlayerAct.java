/*
 * Screen where the user types a player name and adds that player to a match on a host given in the
 * intent. onCreate copies the match, round and cuser ids into a request entry and opens the
 * keyboard on the name field. Tapping sure checks that the name is not empty, then posts to
 * player_addnew.php while a cancellable loading dialog is shown; cancelling the dialog interrupts
 * the request. On success the screen returns the name and the new player id to the caller with
 * RESULT_CODE_ADD and finishes. Result codes "0" and "2" show error toasts and keep the screen
 * open.
 */
package cn.elrirel.wifigolfscorer.act;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.http.AddPlayerEntry;
import cn.elrirel.wifigolfscorer.json.AddPlayerVo;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.ixvelin.golf.R;

/**
 * <p>
 * 添加球员页面
 * </p>
 */
public class AddPlayerAct extends BaseAct implements OnClickListener
{
	public static final String MATCHCODE_URL = "matchcode url";
	public static final String MATCH_ID = "match id";
	public static final String ROUND_ID = "round id";
	public static final String CUSER_ID = "cuser id";
	public static final String PLAYER_ID = "player id";
	public static final String PLAYER_NAME = "player name";
	/**
	 * Result code sent together with the PLAYER_NAME and PLAYER_ID extras.
	 */
	public static final int RESULT_CODE_ADD = 200;
	private ImageView mBack;
	private TextView mSure;
	private EditText mName;
	private AddPlayerEntry mAddPlayerEntry;
	private LoadingDialog mLoadingDialog;
	/**
	 * Handle to the latest request, kept so that cancelling the dialog can interrupt it.
	 */
	private Http<AddPlayerEntry> mAddPlayerHttp;
	private InputMethodManager imm;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_player);
		mName = (EditText)findViewById(R.id.name_et);
		mSure = (TextView)findViewById(R.id.sure);
		mSure.setOnClickListener(this);
		mBack = (ImageView)findViewById(R.id.back_btn);
		mBack.setOnClickListener(this);
		mAddPlayerEntry = new AddPlayerEntry();
		mAddPlayerEntry.match_id = getIntent().getStringExtra(MATCH_ID);
		mAddPlayerEntry.round_id = getIntent().getStringExtra(ROUND_ID);
		mAddPlayerEntry.cuser = getIntent().getStringExtra(CUSER_ID);
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				// Nothing is interrupted if no request has started yet or the last one has already
				// finished.
				if (mAddPlayerHttp != null && !mAddPlayerHttp.isFinished())
				{
					mAddPlayerHttp.interrupt();
				}
			}
		});
		mName.requestFocus();
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mName, InputMethodManager.SHOW_FORCED); // 显示输入法
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void addPlayer()
	{
		mLoadingDialog.setMessage(getResources().getString(R.string.add_player));
		mLoadingDialog.show();
		mAddPlayerEntry.url = new StringBuffer("http://").append(getIntent().getStringExtra(MATCHCODE_URL)).append("/pdainter_v201801").append("/player_addnew.php").toString();
		mAddPlayerEntry.player_name = mName.getText().toString();
		mAddPlayerHttp = Broid.http(mAddPlayerEntry, new HttpCallback<AddPlayerVo>()
		{

			@Override
			protected void onComplete(final AddPlayerVo result)
			{
				mLoadingDialog.dismiss();
				// "0" means the add failed and "2" means the name already exists; any other value
				// counts as success.
				if ("0".equals(result.result))
				{
					showLongToast(R.string.error_add_player);
				}
				else if ("2".equals(result.result))
				{
					showLongToast(R.string.error_add_player_repeat);
				}
				else
				{
					// The keyboard is hidden before the screen closes so it does not stay open
					// over the caller.
					if (imm.isActive())
					{
						imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
					}
					Intent intent = new Intent();
					// The name is read from the field again; it holds the same text that was sent.
					intent.putExtra(PLAYER_NAME, mName.getText().toString());
					intent.putExtra(PLAYER_ID, result.player_id);
					setResult(RESULT_CODE_ADD, intent);
					finish();
				}
			}

			@Override
			protected void onError(final Part part,final Throwable tr)
			{
				// Any failure closes the dialog and keeps the screen open so the user can submit
				// again.
				mLoadingDialog.dismiss();
				showLongToast(R.string.error_network);
			}
		});
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		case R.id.back_btn:
			if (imm.isActive())
			{
				imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
			}
			finish();
			break;
		case R.id.sure:
			if (check())
			{
				addPlayer();
			} 
			break;
		default:
			break;
		}
	}

	/**
	 * Only checks that the name is not empty, so a name made only of spaces passes.
	 */
	private boolean check()
	{
		boolean valid = true;
		String name = mName.getText().toString();
		if (TextUtils.isEmpty(name))
		{
			showLongToast(R.string.error_add_player_no_name);
			valid = false;
		}
		return valid;
	}
}
