/*
 * Lets a scorer enter, change, ignore or clear one player's score for one hole, then send it to
 * the match server and return the outcome to the calling screen. onCreate reads the hole, player
 * and current score from the launching Intent and loads any local backup row keyed by
 * (pager_position, list_position). A one-shot pre-draw listener then builds a 5×3 keypad whose
 * button ids 1–15 are the cases handled in onClick. Key presses go through confirmation prompts to
 * saveScore or clearScore. A failed request writes a backup row and redraws the keypad through
 * resetErrorBoard; a successful one deletes the row and returns RESULT_CODE_SAVE or
 * RESULT_CODE_CLEAR.
 */
package cn.elrirel.wifigolfscorer.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Common;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.ScoreClearEntry;
import cn.elrirel.wifigolfscorer.http.ScoreSaveEntry;
import cn.elrirel.wifigolfscorer.json.ScoreSaveOrClearVo;
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForGroupScoreOfScore;
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForHoleScoreOfScore;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;
import cn.elrirel.wifigolfscorer.widget.BottomConfirmWidget;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.util.List;

public class RecordAct extends BaseAct implements OnClickListener {

	public static final String GROUP_HOLE_FLAG = "group hole flag";
	public final static String PLAYER_NAME = "player name";
	public final static String ROUND_ID = "round id";
	public final static String PLAYER_ID = "player id";
	public final static String MATCH_ID = "match id";
	public final static String PAGER_POSITION = "pager position";
	public final static String LIST_POSITION = "list position";
	public final static String MATCHCODE_URL = "matchcode url";
	public final static String HOLE_ID = "hole id";
	public final static String CUSER_ID = "cuser id";
	public final static String BDS = "";
	/**
	 * Used by onActivityResult as the result code that RecordMoreAct must return, not as a request
	 * code.
	 */
	public final static int REQUEST_CODE_GROUPSCORE_OR_18HOLES = 40;
	public final static int REQUEST_CODE_THIRDSCORE = 41;
	public final static String PAR = "par";
	public final static int RESULT_CODE_SAVE = 51;
	public final static int RESULT_CODE_CLEAR = 52;
	public final static String SCORE = "score";
	/**
	 * Shares the key "score" with SCORE, so callers read the returned score under the same extra
	 * name they used to pass the current score in.
	 */
	public final static String RESULT_SCORE = "score";
	public final static String RESULT_TOPAR = "topar";
	private final static int HORIZONTAL_MARGIN = 15;
	private final static int VERTICAL_MARGIN = 10;
	/**
	 * When false, the ignore-score key (id 15) is always disabled, both in the pre-draw listener
	 * and in resetErrorBoard.
	 */
	private boolean bdsFlag;
	private int list_position;
	private int pager_position;
	private PreferencesDao<Preference> mPreferencesDao;
	private SQLiteDao<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScoreDao;
	private SQLiteDao<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScoreDao;
	private ScoreErrorBackupForGroupScore mScoreErrorBackupForGroupScore;
	private ScoreErrorBackupForHoleScore mScoreErrorBackupForHoleScore;
	private LinearLayout scoreBoard;
	private Preference mPreference;
	private ScoreSaveEntry mScoreSaveEntry;
	private ScoreClearEntry mScoreClearEntry;
	private Http<ScoreSaveEntry> mScoreSaveHttp;
	private Http<ScoreClearEntry> mScoreClearHttp;
	private TextView mName, mHole, mScore, mError;
	private String matchCodeUrl;
	private int par = 0;
	/**
	 * Keeps the score the screen was opened with; mScoreSaveEntry.score is overwritten by
	 * saveScore, so resetErrorBoard reads this field to find the originally recorded key.
	 */
	private String oldScore;
	private String tipStr,  ignoreScoreStr, holeInOneStr,clearStr;
	/**
	 * True while a clear request is the latest one started and false for a save, so the progress
	 * dialog's cancel listener interrupts the matching Http.
	 */
	private boolean saveOrClearFlag = false;
	/**
	 * 1 selects the group-score backup table and receiver, 2 the hole-score ones; any other value
	 * skips local backups and receiver registration entirely.
	 */
	private int groupOrHoleFalg = 0;
	/**
	 * Taken from the backup row read in onCreate: 0 when there is no row, 1 when a save failed and
	 * score holds the unsent value, 2 when a clear failed.
	 */
	private int backupFlag = 0;
	private String backupScore = "";
	private int scoreBoardHeight, scoreBoardWidth;
	private int scoreBoardTextViewHeight, scoreBoardTextViewWidth;
	private ViewTreeObserver scoreBoardVto;
	private DataChangeReceiverForGroupScoreOfScore receiverForGroup;
	private DataChangeReceiverForHoleScoreOfScore receiverForHole;
	/**
	 * Holds the key last pressed (1–12) so the score can still be sent after BottomConfirmWidget
	 * returns in onActivityResult.
	 */
	private String input;
	private LoadingDialog mProgressDialog;
	private String playerId;

	/**
	 * Installed into the receivers' static mHandler field in onCreate; what 1 returns a saved
	 * score and to-par, what 2 a cleared to-par, each taken from the Bundle in msg.obj, and then
	 * the screen closes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int flag = msg.what;
			Intent intent = new Intent();
			Bundle bundle = (Bundle) msg.obj;
			switch (flag) {
			case 1:
				intent.putExtra(RESULT_SCORE, bundle.getInt("score"));
				intent.putExtra(RESULT_TOPAR, bundle.getString("topar"));
				setResult(RESULT_CODE_SAVE, intent);
				finish();
				break;
			case 2:
				intent.putExtra(RESULT_TOPAR, bundle.getString("topar"));
				setResult(RESULT_CODE_CLEAR, intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_record);
		// 读取首选项
		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mPreference = mPreferencesDao.get();

		// The three positions arrive with defaults 0, -1 and -1, so a caller that omits them gets
		// no backup table and looks up row (-1, -1).
		groupOrHoleFalg = getIntent().getIntExtra(GROUP_HOLE_FLAG, 0);
		pager_position = getIntent().getIntExtra(PAGER_POSITION, -1);
		list_position = getIntent().getIntExtra(LIST_POSITION, -1);
		// Both positions form the key of the backup row; every query, update and delete in this
		// class uses this same pair.
		final Object[] selectionArgs = { pager_position, list_position };
		if (groupOrHoleFalg == 1) {
			mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
			mScoreErrorBackupForGroupScore = new ScoreErrorBackupForGroupScore();
			mScoreErrorBackupForGroupScore.pager_position = pager_position;
			mScoreErrorBackupForGroupScore.list_position = list_position;
			List<ScoreErrorBackupForGroupScore> list = mScoreErrorBackupForGroupScoreDao.get(
					"pager_position = ? and list_position = ?", selectionArgs);
			// Only the first matching row is used; if no row exists, backupFlag stays 0 and
			// backupScore stays "".
			if (list != null && list.size() > 0) {
				backupFlag = list.get(0).flag;
				backupScore = list.get(0).score;
			}
		} else if (groupOrHoleFalg == 2) {
			mScoreErrorBackupForHoleScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
			mScoreErrorBackupForHoleScore = new ScoreErrorBackupForHoleScore();
			mScoreErrorBackupForHoleScore.pager_position = pager_position;
			mScoreErrorBackupForHoleScore.list_position = list_position;
			List<ScoreErrorBackupForHoleScore> list = mScoreErrorBackupForHoleScoreDao.get(
					"pager_position = ? and list_position = ?", selectionArgs);
			if (list != null && list.size() > 0) {
				backupFlag = list.get(0).flag;
				backupScore = list.get(0).score;
			}
		}

		// Copied to oldScore and to mScoreSaveEntry.score; only the latter changes later.
		oldScore = getIntent().getStringExtra(SCORE);
		matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);
		String previousPageplayerId = getIntent().getStringExtra(PLAYER_ID);
		// A comma-separated id keeps only its first part, for example "12,34" becomes "12"; the
		// PLAYER_ID extra must be present or contains throws.
		if (previousPageplayerId.contains(",")) {
			playerId = previousPageplayerId.split(",")[0];
		}else{
			playerId = previousPageplayerId;
		}
		
		// intent传递参数
		mScoreSaveEntry = new ScoreSaveEntry();
		mScoreSaveEntry.cuser = getIntent().getStringExtra(CUSER_ID);// 获取操作者ID
		mScoreSaveEntry.hole_id = getIntent().getStringExtra(HOLE_ID);// 获取洞号
		mScoreSaveEntry.match_id = getIntent().getStringExtra(MATCH_ID);// 获取matchId
		mScoreSaveEntry.player_id = playerId;// 获取playerId
		mScoreSaveEntry.round_id = getIntent().getStringExtra(ROUND_ID);// 获取roundId

		// The clear entry gets no score; only hole, match, round, player and operator identify
		// what to delete.
		mScoreSaveEntry.score = getIntent().getStringExtra(SCORE);
		mScoreClearEntry = new ScoreClearEntry();
		mScoreClearEntry.cuser = getIntent().getStringExtra(CUSER_ID);// 获取操作者ID
		mScoreClearEntry.hole_id = getIntent().getStringExtra(HOLE_ID);// 获取洞号
		mScoreClearEntry.match_id = getIntent().getStringExtra(MATCH_ID);// 获取matchId
		mScoreClearEntry.player_id = playerId;// 获取playerId
		mScoreClearEntry.round_id = getIntent().getStringExtra(ROUND_ID);// 获取roundId
		par = getIntent().getIntExtra(PAR, 0);
		bdsFlag = getIntent().getBooleanExtra(BDS, false);

		findViewById(com.sydazo.broid.R.id.title).findViewById(R.id.back_btn).setOnClickListener(this);
		mScore = (TextView) findViewById(R.id.score);
		// An absent score shows blank and "99", the value saved by the ignore key, shows as "-".
		mScore.setText(TextUtils.isEmpty(mScoreSaveEntry.score) ? "" : mScoreSaveEntry.score.equals("99") ? "-"
				: mScoreSaveEntry.score);

		mHole = (TextView) findViewById(R.id.hole);
		mHole.setText(getResources().getString(R.string.hole) + ' ' + mScoreSaveEntry.hole_id);

		mName = (TextView) findViewById(R.id.name);
		mName.setText(getIntent().getStringExtra(PLAYER_NAME));
		mError = (TextView) findViewById(R.id.error);
		// Scores 13 and above have no keypad key, so a pending backup of such a score is shown on
		// the separate error view; parseInt requires backupScore to be numeric, which holds for
		// the values saveScore writes ("1"–"12", "99").
		if (backupFlag == 1 && !TextUtils.isEmpty(backupScore) && Integer.parseInt(backupScore) >= 13) {
			mError.setError(getResources().getString(R.string.error_have_backup) + ":" + backupScore);
			mError.requestFocus();
			mError.setInputType(InputType.TYPE_NULL);
		}
		// 以下为键盘布局
		scoreBoard = (LinearLayout) findViewById(R.id.scoreBoard);
		// Key sizes depend on the board's measured size, which is only known at the first draw, so
		// the buttons are created in MyOnPreDrawListener instead of here.
		scoreBoardVto = scoreBoard.getViewTreeObserver();
		MyOnPreDrawListener drawListener = new MyOnPreDrawListener();
		scoreBoardVto.addOnPreDrawListener(drawListener);
		clearStr = getResources().getString(R.string.clear) + " " + mHole.getText() + " " +  getResources().getString(R.string.score);
		// Word order of the ignore label depends on the device language; the same strings are
		// later compared in onBottomMenuComplete, so they must stay distinct from clearStr and
		// holeInOneStr.
		if ("cn".equals(Utils.getLocalLanguage(this))) {
			ignoreScoreStr = getResources().getString(R.string.ignore) + " " + mHole.getText() + " " +  getResources().getString(R.string.score);
		} else {
			ignoreScoreStr = mHole.getText() + " " + getResources().getString(R.string.ignore);
		}
		holeInOneStr = mHole.getText() + getResources().getString(R.string.hole_in_one);
		mProgressDialog = new LoadingDialog(this);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setTitle(null);
		// Cancelling the dialog interrupts the request that saveOrClearFlag marks as current, and
		// only if that Http exists and has not finished.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (saveOrClearFlag) {
					if (mScoreClearHttp != null && !mScoreClearHttp.isFinished()) {
						mScoreClearHttp.interrupt();
					}
				} else {
					if (mScoreSaveHttp != null && !mScoreSaveHttp.isFinished()) {
						mScoreSaveHttp.interrupt();
					}
				}
			}
		});

		// Each receiver is given this screen's positions and the shared handler, then listens for
		// Common.TIME_CHANGED_ACTION; onDestroy unregisters the same one using the same flag test.
		if (groupOrHoleFalg == 1) {
			receiverForGroup = new DataChangeReceiverForGroupScoreOfScore(pager_position, list_position);
			DataChangeReceiverForGroupScoreOfScore.mHandler = mHandler;
			registerReceiver(receiverForGroup, new IntentFilter(Common.TIME_CHANGED_ACTION));
		} else if (groupOrHoleFalg == 2) {
			receiverForHole = new DataChangeReceiverForHoleScoreOfScore(pager_position, list_position);
			DataChangeReceiverForHoleScoreOfScore.mHandler = mHandler;
			registerReceiver(receiverForHole, new IntentFilter(Common.TIME_CHANGED_ACTION));
		}
	}

	@Override
	public void onClick(View v) {
		// Keypad buttons use their key number as view id (set in the pre-draw listener), so ids
		// 1–15 here are those keys, not resource ids.
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		// Keys 1–12 all record the text of the key in input and pass the number on for
		// plausibility checks.
		case 1:
			input = "1";
			myShowBottomMenu(1);
			break;
		case 2:
			input = "2";
			myShowBottomMenu(2);
			break;
		case 3:
			input = "3";
			myShowBottomMenu(3);
			break;
		case 4:
			input = "4";
			myShowBottomMenu(4);
			break;
		case 5:
			input = "5";
			myShowBottomMenu(5);
			break;
		case 6:
			input = "6";
			myShowBottomMenu(6);
			break;
		case 7:
			input = "7";
			myShowBottomMenu(7);
			break;
		case 8:
			input = "8";
			myShowBottomMenu(8);
			break;
		case 9:
			input = "9";
			myShowBottomMenu(9);
			break;
		case 10:
			input = "10";
			myShowBottomMenu(10);
			break;
		case 11:
			input = "11";
			myShowBottomMenu(11);
			break;
		case 12:
			input = "12";
			myShowBottomMenu(12);
			break;
		case 13:
			// The "other" key hands this error view to RecordMoreAct through a static field and
			// sends all identifiers with flag "1"; the answer arrives in onActivityResult.
			RecordMoreAct.recordActErrorTV = mError;
			Intent intent = new Intent(this, RecordMoreAct.class);
			intent.putExtra(MATCHCODE_URL, matchCodeUrl);
			intent.putExtra(CUSER_ID, mScoreSaveEntry.cuser);
			intent.putExtra(HOLE_ID, mScoreSaveEntry.hole_id);
			intent.putExtra(MATCH_ID, mScoreSaveEntry.match_id);
			intent.putExtra(PAR, par);
			intent.putExtra(PLAYER_ID, mScoreSaveEntry.player_id);
			intent.putExtra(ROUND_ID, mScoreSaveEntry.round_id);
			intent.putExtra("flag", "1");
			intent.putExtra(PAGER_POSITION, pager_position);
			intent.putExtra(LIST_POSITION, list_position);
			intent.putExtra(GROUP_HOLE_FLAG, groupOrHoleFalg);
			startActivityForResult(intent);
			break;
		// Clear and ignore only open a confirmation menu; the action runs from
		// onBottomMenuComplete.
		case 14:
			showBottomMenu(clearStr);
			break;
		case 15:
			showBottomMenu(ignoreScoreStr);
			break;
		default:
			break;
		}
	}

	private void myShowBottomMenu(int inputScore) {
		// In pdaMode 4 every key 1–12 is saved at once with no hole-in-one or out-of-range prompt.
		if (mPreference.pdaMode == 4) {
			saveScore(input);
		} else {
			// A score of 1 always asks for hole-in-one confirmation, which then saves "1" via
			// onBottomMenuComplete.
			if (inputScore == 1) {
				showBottomMenu(holeInOneStr);
			} else {
				// Scores 3 or more over par or 2 or more under par ask for confirmation; with par
				// 4, keys 2 and 7 to 12 prompt while 3 to 6 save directly, and with the default
				// par 0 only keys 3 and up prompt.
				if ((inputScore - par >= 3) || (par - inputScore >= 2)) {
					tipStr = getResources().getString(R.string.chengji) + String.valueOf(inputScore)
							+ getResources().getString(R.string.abnormal) + "," + getResources().getString(R.string.is_input_wrong);
					Intent intent = new Intent(this, BottomConfirmWidget.class);
					intent.putExtra("text", tipStr);
					startActivityForResult(intent);
				} else {
					saveScore(input);
				}
			}

		}

	}

	/**
	 * Called with the text of the confirmed menu entry, so the action is chosen by exact string
	 * equality against the labels built in onCreate.
	 */
	@Override
	protected void onBottomMenuComplete(String text) {
		if (text.equals(clearStr)) {
			clearScore();
		}else if(text.equals(ignoreScoreStr)){
			saveScore("99");
		}else if(text.equals(holeInOneStr)){
			saveScore("1");
		}
	}

	/**
	 * str is "1"–"12" from the keypad or "99" for an ignored hole; it also becomes the backup
	 * value if the request does not succeed.
	 */
	private void saveScore(final String str) {
		final Object[] selectionArgs = { pager_position, list_position };
		// Set before the request starts so a cancel in the progress dialog interrupts this save
		// and not an earlier clear.
		saveOrClearFlag = false;
		mScoreSaveEntry.score = str;
		mProgressDialog.setMessage(getResources().getString(R.string.save_score));
		mProgressDialog.show();
		StringBuffer sb = new StringBuffer();
		// The endpoint is plain HTTP on the host held in matchCodeUrl.
		sb.append("http://").append(matchCodeUrl).append("/pdainter_v201801").append("/scoresave.php");
		mScoreSaveEntry.url = sb.toString();
		mScoreSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {
			@Override
			protected void onComplete(ScoreSaveOrClearVo scoreSaveVo) {
				mProgressDialog.dismiss();
				// A server result of 0 is treated like a network failure: the score is backed up
				// locally and the screen closes without setting a result.
				if (scoreSaveVo.result==0) {
					showLongToast(R.string.error_savescore);
					if (groupOrHoleFalg == 1) {
						saveBackupForGroup(str, selectionArgs);
					} else if (groupOrHoleFalg == 2) {
						saveBackupForHole(str, selectionArgs);
					}
					finish();
				} else {
					// On success any pending backup for this slot is removed, so the keypad no
					// longer flags it the next time it opens.
					if (groupOrHoleFalg == 1) {
						mScoreErrorBackupForGroupScoreDao.del("pager_position = ? and list_position = ?",
								selectionArgs);
					} else if (groupOrHoleFalg == 2) {
						mScoreErrorBackupForHoleScoreDao.del("pager_position = ? and list_position = ?", selectionArgs);
					}
					Intent intent = new Intent();
					// Integer.valueOf parses the saved text, so an ignored hole returns 99 as the
					// score.
					intent.putExtra(RESULT_SCORE, Integer.valueOf(mScoreSaveEntry.score));
					intent.putExtra(RESULT_TOPAR, scoreSaveVo.topar);
					setResult(RESULT_CODE_SAVE, intent);
					finish();
				}
			}

			// Network errors keep the score in the local backup for this slot and close the
			// screen, as a server result of 0 does.
			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
				if (groupOrHoleFalg == 1) {
					saveBackupForGroup(str, selectionArgs);
				} else if (groupOrHoleFalg == 2) {
					saveBackupForHole(str, selectionArgs);
				}
				finish();
			}
		});
	}

	/**
	 * Upserts the group backup row for this slot: an existing row gets the new score and flag 1,
	 * otherwise the shared entity made in onCreate is filled from the save entry and inserted.
	 */
	private void saveBackupForGroup(String str, Object[] selectionArgs) {
		List<ScoreErrorBackupForGroupScore> list = mScoreErrorBackupForGroupScoreDao.get(
				"pager_position = ? and list_position = ?", selectionArgs);
		if (list != null && list.size() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("score", str);
			cv.put("flag", 1);
			mScoreErrorBackupForGroupScoreDao.upd(cv, "pager_position = ? and list_position = ?", selectionArgs);
		} else {
			mScoreErrorBackupForGroupScore.match_id = mScoreSaveEntry.match_id;
			mScoreErrorBackupForGroupScore.round_id = mScoreSaveEntry.round_id;
			mScoreErrorBackupForGroupScore.player_id = mScoreSaveEntry.player_id;
			mScoreErrorBackupForGroupScore.hole_id = mScoreSaveEntry.hole_id;
			mScoreErrorBackupForGroupScore.cuser = mScoreSaveEntry.cuser;
			mScoreErrorBackupForGroupScore.score = str;
			mScoreErrorBackupForGroupScore.flag = 1;
			mScoreErrorBackupForGroupScore.matchCodeUrl = matchCodeUrl;
			mScoreErrorBackupForGroupScoreDao.save(mScoreErrorBackupForGroupScore);
		}
		// Redraws the keypad so the key for str carries the backup mark; flag 1 means a pending
		// save.
		resetErrorBoard(1, str);
	}

	/**
	 * Like saveBackupForGroup but marks a pending clear with flag 2; an update leaves the stored
	 * score column untouched, and a new row is inserted without a score.
	 */
	private void clearBackupForGroup(Object[] selectionArgs) {
		List<ScoreErrorBackupForGroupScore> list = mScoreErrorBackupForGroupScoreDao.get(
				"pager_position = ? and list_position = ?", selectionArgs);
		if (list != null && list.size() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("flag", 2);
			mScoreErrorBackupForGroupScoreDao.upd(cv, "pager_position = ? and list_position = ?", selectionArgs);
		} else {
			mScoreErrorBackupForGroupScore.match_id = mScoreClearEntry.match_id;
			mScoreErrorBackupForGroupScore.round_id = mScoreClearEntry.round_id;
			mScoreErrorBackupForGroupScore.player_id = mScoreClearEntry.player_id;
			mScoreErrorBackupForGroupScore.hole_id = mScoreClearEntry.hole_id;
			mScoreErrorBackupForGroupScore.cuser = mScoreClearEntry.cuser;
			mScoreErrorBackupForGroupScore.flag = 2;
			mScoreErrorBackupForGroupScore.matchCodeUrl = matchCodeUrl;
			mScoreErrorBackupForGroupScoreDao.save(mScoreErrorBackupForGroupScore);
		}
		// Passes an empty score, so resetErrorBoard marks only the clear key and clears the error
		// view.
		resetErrorBoard(2, "");
	}

	/**
	 * Same upsert as saveBackupForGroup, against the hole-score backup table.
	 */
	private void saveBackupForHole(String str, Object[] selectionArgs) {
		List<ScoreErrorBackupForHoleScore> list = mScoreErrorBackupForHoleScoreDao.get(
				"pager_position = ? and list_position = ?", selectionArgs);
		if (list != null && list.size() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("score", str);
			cv.put("flag", 1);
			mScoreErrorBackupForHoleScoreDao.upd(cv, "pager_position = ? and list_position = ?", selectionArgs);
		} else {
			mScoreErrorBackupForHoleScore.match_id = mScoreSaveEntry.match_id;
			mScoreErrorBackupForHoleScore.round_id = mScoreSaveEntry.round_id;
			mScoreErrorBackupForHoleScore.player_id = mScoreSaveEntry.player_id;
			mScoreErrorBackupForHoleScore.hole_id = mScoreSaveEntry.hole_id;
			mScoreErrorBackupForHoleScore.cuser = mScoreSaveEntry.cuser;
			mScoreErrorBackupForHoleScore.score = str;
			mScoreErrorBackupForHoleScore.flag = 1;
			mScoreErrorBackupForHoleScore.matchCodeUrl = matchCodeUrl;
			mScoreErrorBackupForHoleScoreDao.save(mScoreErrorBackupForHoleScore);
		}
		resetErrorBoard(1, str);
	}

	/**
	 * Same as clearBackupForGroup, against the hole-score backup table.
	 */
	private void clearBackupForHole(Object[] selectionArgs) {
		List<ScoreErrorBackupForHoleScore> list = mScoreErrorBackupForHoleScoreDao.get(
				"pager_position = ? and list_position = ?", selectionArgs);
		if (list != null && list.size() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("flag", 2);
			mScoreErrorBackupForHoleScoreDao.upd(cv, "pager_position = ? and list_position = ?", selectionArgs);
		} else {
			mScoreErrorBackupForHoleScore.match_id = mScoreClearEntry.match_id;
			mScoreErrorBackupForHoleScore.round_id = mScoreClearEntry.round_id;
			mScoreErrorBackupForHoleScore.player_id = mScoreClearEntry.player_id;
			mScoreErrorBackupForHoleScore.hole_id = mScoreClearEntry.hole_id;
			mScoreErrorBackupForHoleScore.cuser = mScoreClearEntry.cuser;
			mScoreErrorBackupForHoleScore.flag = 2;
			mScoreErrorBackupForHoleScore.matchCodeUrl = matchCodeUrl;
			mScoreErrorBackupForHoleScoreDao.save(mScoreErrorBackupForHoleScore);
		}
		resetErrorBoard(2, "");
	}

	private void clearScore() {
		final Object[] selectionArgs = { pager_position, list_position };
		// Marks the clear request as current for the dialog's cancel handler.
		saveOrClearFlag = true;
		// Here the dialog is shown before its message is set, the reverse of saveScore.
		mProgressDialog.show();
		mProgressDialog.setMessage(getResources().getString(R.string.clear_score));
		StringBuffer sb = new StringBuffer();
		sb.append("http://").append(matchCodeUrl).append("/pdainter_v201801").append("/scoredel.php");
		mScoreClearEntry.url = sb.toString();
		mScoreClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {

			@Override
			protected void onComplete(ScoreSaveOrClearVo result) {
				mProgressDialog.dismiss();
				// result 0 means the server refused the clear, handled like a network error:
				// backup with flag 2, then close without a result.
				if (Integer.valueOf(0).equals(result.result)) {
					showLongToast(R.string.error_clearscore);
					if (groupOrHoleFalg == 1) {
						clearBackupForGroup(selectionArgs);
					} else if (groupOrHoleFalg == 2) {
						clearBackupForHole(selectionArgs);
					}
					finish();
				} else {
					// On success the slot's backup row is deleted and only the new to-par is
					// returned, as there is no score left.
					if (groupOrHoleFalg == 1) {
						mScoreErrorBackupForGroupScoreDao.del("pager_position = ? and list_position = ?",
								selectionArgs);
					} else if (groupOrHoleFalg == 2) {
						mScoreErrorBackupForHoleScoreDao.del("pager_position = ? and list_position = ?", selectionArgs);
					}
					Intent intent = new Intent();
					intent.putExtra(RESULT_TOPAR, result.topar);
					setResult(RESULT_CODE_CLEAR, intent);
					finish();
				}
			}

			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
				if (groupOrHoleFalg == 1) {
					clearBackupForGroup(selectionArgs);
				} else if (groupOrHoleFalg == 2) {
					clearBackupForHole(selectionArgs);
				}
				finish();
			}
		});
	}

	/**
	 * This overload receives results by the class of the launched screen rather than by request
	 * code.
	 */
	protected void onActivityResult(Class<? extends Activity> cla, int resultCode, Intent data) {
		if (cla == RecordMoreAct.class) {
			// RecordMoreAct must answer with result code 40; any other code is ignored and this
			// screen stays open.
			if (resultCode == REQUEST_CODE_GROUPSCORE_OR_18HOLES) {
				if (data != null) {
					// Only a successful entry forwards the score and to-par as a save result; with
					// data present the screen closes either way.
					if (data.getBooleanExtra("successFlag", false)) {
						int score = data.getIntExtra("score", -1);
						String toPar = data.getStringExtra("topar");
						Intent intent = new Intent();
						intent.putExtra(RESULT_SCORE, score);
						intent.putExtra(RESULT_TOPAR, toPar);
						setResult(RESULT_CODE_SAVE, intent);
					}
					finish();
				}
			}
		} else if (cla == BottomConfirmWidget.class) {
			// Confirmation of an out-of-range score sends the key stored in input; cancelling
			// leaves the keypad open for another choice.
			if (resultCode == BottomConfirmWidget.REULST_CODE_OK) {
				saveScore(input);
			}
		}
	}

	/**
	 * Builds the keypad once the board has been measured; buttons get ids 1–15 in row order, which
	 * onClick and resetErrorBoard rely on.
	 */
	private class MyOnPreDrawListener implements OnPreDrawListener {

		@Override
		public boolean onPreDraw() {

			// Removing the listener first makes the build run once; otherwise every redraw would
			// append another set of rows.
			scoreBoard.getViewTreeObserver().removeOnPreDrawListener(this);
			scoreBoardHeight = scoreBoard.getMeasuredHeight();
			scoreBoardWidth = scoreBoard.getMeasuredWidth();
			// Five rows and three columns each subtract four margins of 15 px; for example an
			// 800×720 board gives keys (800 − 60) / 5 = 148 px high and (720 − 60) / 3 = 220 px
			// wide.
			scoreBoardTextViewHeight = (scoreBoardHeight - HORIZONTAL_MARGIN * 4) / 5;
			scoreBoardTextViewWidth = (scoreBoardWidth - HORIZONTAL_MARGIN * 4) / 3;

			Button mButton;
			LinearLayout.LayoutParams mTextViewLayoutParams;
			LinearLayout mLinearLayout;

			StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);// 加粗
			int k = 1;// 数字（第几个按钮）
			// k runs 1–15 across rows: keys 1–12 fill rows 0–3, and row 4 holds 13 (other), 14
			// (clear) and 15 (ignore).
			for (int i = 0; i < 5; i++) {
				mLinearLayout = new LinearLayout(RecordAct.this);
				mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				for (int j = 0; j < 3; j++) {
					mTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Every key gets a left and top margin; the third column also gets a right
					// margin, and the last row a bottom margin, so the outer edges match the inner
					// gaps.
					if (i != 4) {
						mTextViewLayoutParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, 0, 0);
						if (j == 2) {
							mTextViewLayoutParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, HORIZONTAL_MARGIN, 0);
						} // 最后一个间距(右)
					} else {
						mTextViewLayoutParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, 0, VERTICAL_MARGIN);
						if (j == 2) {
							mTextViewLayoutParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, HORIZONTAL_MARGIN,
									VERTICAL_MARGIN);
						} // 最后一个间距(右)
					}
					mButton = new Button(RecordAct.this);// 创建按钮
					mButton.setLayoutParams(mTextViewLayoutParams);
					mButton.setHeight(scoreBoardTextViewHeight);
					mButton.setWidth(scoreBoardTextViewWidth);
					mButton.setGravity(Gravity.CENTER);
					mButton.setOnClickListener(RecordAct.this);
					mButton.setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
					// The key equal to par uses a distinct background, so with par 4 key 4 is
					// highlighted.
					mButton.setBackgroundResource(k == par ? R.drawable.keyboard_par_button
							: R.drawable.keyboard_button);
					if (k >= 1 && k <= 12) {// 设置数字
						// A pending save of this exact score marks the key with an error icon.
						if (backupFlag == 1 && backupScore.equals(String.valueOf(k))) {
							mButton.setError(getResources().getString(R.string.error_have_backup));
						}
						// The current score's key is disabled so it cannot be re-entered; a stored
						// "99" never matches a key 1–12, so all stay enabled.
						if (!Utils.removeSpaceIsEmpty(mScoreSaveEntry.score) && !"-".equals(mScoreSaveEntry.score)
								&& k == Integer.parseInt(mScoreSaveEntry.score)) {// 判断有成绩时禁用相应成绩
							mButton.setEnabled(false);
							mButton.setTextColor(getResources().getColor(R.color.enable_gray));
						} else {
							mButton.setEnabled(true);
						}
						mButton.setTextSize(20.0f);// 设置数字的文字大小
						SpannableString spannableString = new SpannableString(String.valueOf(k));// 加粗
						spannableString.setSpan(styleSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 加粗
						mButton.setText(spannableString);
					} else if (k == 13) {
						mButton.setText(getResources().getString(R.string.other));
						mButton.setTextSize(18.0f);
					} else if (k == 14) {
						// Only a pending clear (flag 2) marks the clear key.
						if (backupFlag == 2) {
							mButton.setError(getResources().getString(R.string.error_have_backup));
						}
						mButton.setText(getResources().getString(R.string.clear));
						mButton.setTextSize(18.0f);
						// With no current score there is nothing to clear, so the key is disabled.
						if (EmptyUtils.isBlank(mScoreSaveEntry.score)) {
							mButton.setEnabled(false);
							mButton.setTextColor(RecordAct.this.getResources().getColor(R.color.enable_gray));
						}
					} else if (k == 15) {
						if (backupFlag == 1 && backupScore.equals("99")) {
							mButton.setError(getResources().getString(R.string.error_have_backup));
						}
						mButton.setText(getResources().getString(R.string.ignore_score));
						mButton.setTextSize(18.0f);
						// The ignore key is disabled when the hole is already ignored or bdsFlag
						// is false.
						if ((!EmptyUtils.isEmpty(mScoreSaveEntry.score) && "99".equals(mScoreSaveEntry.score))
								|| !bdsFlag) {
							mButton.setEnabled(false);
							mButton.setTextColor(getResources().getColor(R.color.enable_gray));
						} else {
							mButton.setEnabled(true);
						}
					}
					// Using k as the view id makes key k reachable through findViewById(k) and
					// through the numeric cases in onClick.
					mButton.setId(k);// 设置按钮Id
					mLinearLayout.addView(mButton);
					k++;
				}
				scoreBoard.addView(mLinearLayout);
			}
			// Returning true lets the current draw go on; the new rows lay out on the next pass.
			return true;
		}
	}

	// 用于重置键盘按钮状态和设置抱歉图标
	private void resetErrorBoard(int flag, String str) {
		// flag 1 marks a pending save of score str and flag 2 a pending clear; enabled and
		// disabled states always come from oldScore, the score the screen opened with, not from
		// str.
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);// 加粗
		// With no original score, the clear key stays disabled even when a clear is pending.
		if (Utils.removeSpaceIsEmpty(oldScore)) {
			((TextView) findViewById(14)).setEnabled(false);
			((TextView) findViewById(14)).setTextColor(getResources().getColor(R.color.enable_gray));
		} else {
			if (flag == 2) {
				((TextView) findViewById(14)).setError(getResources().getString(R.string.error_have_backup));
			} else {
				((TextView) findViewById(14)).setError(null);
			}
			((TextView) findViewById(14)).setEnabled(true);
			((TextView) findViewById(14)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
		}

		// Mirrors the pre-draw rule for key 15: disabled if the original score is "99" or bdsFlag
		// is false, otherwise marked only when str is "99" with flag 1.
		if ((!Utils.removeSpaceIsEmpty(oldScore) && oldScore.equals("99")) || !bdsFlag) {
			((TextView) findViewById(15)).setEnabled(false);
			((TextView) findViewById(15)).setTextColor(getResources().getColor(R.color.enable_gray));
		} else {
			if (flag == 1 && str.equals("99")) {
				((TextView) findViewById(15)).setError(getResources().getString(R.string.error_have_backup));
			} else {
				((TextView) findViewById(15)).setError(null);
			}
			((TextView) findViewById(15)).setEnabled(true);
			((TextView) findViewById(15)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
		}
		// Redraws keys 1–12: the original score's key stays disabled, any other key is re-enabled,
		// restyled and marked only if it equals a pending saved score, for example str "7" with
		// flag 1 marks key 7.
		for (int i = 1; i < 13; i++) {
			((TextView) findViewById(i)).setBackgroundResource(i == par ? R.drawable.keyboard_par_button
					: R.drawable.keyboard_button);
			if ((!Utils.removeSpaceIsEmpty(oldScore)) && !oldScore.equals("99")
					&& Integer.valueOf(oldScore).intValue() == (i)) {
				((TextView) findViewById(i)).setEnabled(false);
				((TextView) findViewById(i)).setTextColor(getResources().getColor(R.color.enable_gray));
			} else {
				if (flag == 1 && str.equals(String.valueOf(i))) {
					((TextView) findViewById(i)).setError(getResources().getString(R.string.error_have_backup));
				} else {
					((TextView) findViewById(i)).setError(null);
				}
				((TextView) findViewById(i)).setEnabled(true);
				((TextView) findViewById(i)).setTextSize(20.0f);
				((TextView) findViewById(i)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
				SpannableString spannableString = new SpannableString(String.valueOf(i));// 加粗
				spannableString.setSpan(styleSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 加粗
				((TextView) findViewById(i)).setText(spannableString);
			}
		}
		// Values of 13 or more have no key, so they go to the error view; "99" also qualifies, so
		// an ignored hole's backup is shown there too. Empty str, as sent by the clear paths,
		// clears the error.
		if (!Utils.removeSpaceIsEmpty(str) && Integer.parseInt(str) >= 13) {
			mError.setError(getResources().getString(R.string.error_have_backup) + ":" + str);
			mError.requestFocus();
			mError.setInputType(InputType.TYPE_NULL);
		} else {
			mError.setError(null);
		}
	}

	// 页面重启时进行抱歉图标和其他默认值得处理
	protected void onRestart() {
		// Re-reading the backup row here applies to the keypad any change made to the row while
		// this screen was stopped.
		super.onRestart();
		// If no row exists the keypad is left as it was.
		final Object[] selectionArgs = { pager_position, list_position };
		if (groupOrHoleFalg == 1) {
			if (mScoreErrorBackupForGroupScoreDao == null) {
				mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
			}
			List<ScoreErrorBackupForGroupScore> list = mScoreErrorBackupForGroupScoreDao.get(
					"pager_position = ? and list_position = ?", selectionArgs);
			if (list != null && list.size() > 0) {
				resetErrorBoard(list.get(0).flag, list.get(0).score);
			}
		} else if (groupOrHoleFalg == 2) {
			if (mScoreErrorBackupForHoleScoreDao == null) {
				mScoreErrorBackupForHoleScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
			}
			List<ScoreErrorBackupForHoleScore> list = mScoreErrorBackupForHoleScoreDao.get(
					"pager_position = ? and list_position = ?", selectionArgs);
			if (list != null && list.size() > 0) {
				resetErrorBoard(list.get(0).flag, list.get(0).score);
			}
		}
	}

	protected void onDestroy() {
		// Unregisters the same receiver type that onCreate registered for this flag.
		if (groupOrHoleFalg == 1) {
			unregisterReceiver(receiverForGroup);
		} else if (groupOrHoleFalg == 2) {
			unregisterReceiver(receiverForHole);
		}
		super.onDestroy();
	}
}
