/*
 * Takes one score from the text field and posts it to the match server. On success it deletes any
 * stored backup for that cell and returns the score with the server's to-par value. On a server
 * refusal or a network error it upserts a backup row in the table chosen by flag and
 * groupOrHoleFlag, then returns with successFlag false. The key values from the intent
 * (pager_position, list_position and index) are used for the database rows and are also echoed
 * back in the result, so the caller can find the entry it opened.
 */
package cn.elrirel.wifigolfscorer.act;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.http.ScoreSaveEntry;
import cn.elrirel.wifigolfscorer.json.ScoreSaveOrClearVo;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.io.Serializable;

/**
 * 录入 12 杆以上的成绩（录入页的"其他"按钮）。
 * flag "1"：RecordAct 调用，返回 40；flag "3"：通道型/三洞录入页调用，返回 41。
 * 保存失败时按调用页的方式备份（ScoreErrorBackupFor*），由 TimeService 的广播重新提交。
 */
public class RecordMoreAct extends BaseAct implements OnClickListener {

	/**
	 * Every backup row is keyed by pager and list position. The flag "3" table also adds
	 * hole_index.
	 */
	private static final String WHERE = "pager_position = ? and list_position = ?";

	/** 调用页显示"有备份"错误的控件（RecordAct 的 mError） */
	public static TextView recordActErrorTV;

	private EditText mScoreET;
	private LoadingDialog mProgressDialog;
	private ScoreSaveEntry mScoreSaveEntry = new ScoreSaveEntry();
	private Http<ScoreSaveEntry> mScoreSaveHttp;
	private String matchCodeUrl;
	private String flag;
	private int groupOrHoleFlag;
	private int pager_position;
	private int list_position;
	// "index"：IndefiniteHolesScoreRecordAct 传 int，ThirdScoreRecordAct 传 String，原样返回
	private Serializable index;
	private int score;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_record_more);
		Intent intent = getIntent();
		matchCodeUrl = intent.getStringExtra(RecordAct.MATCHCODE_URL);
		flag = intent.getStringExtra("flag");
		groupOrHoleFlag = intent.getIntExtra(RecordAct.GROUP_HOLE_FLAG, 0);
		// -1 marks a position that was not supplied. It is still used as a key value in queries.
		pager_position = intent.getIntExtra(RecordAct.PAGER_POSITION, -1);
		list_position = intent.getIntExtra(RecordAct.LIST_POSITION, -1);
		index = intent.getSerializableExtra("index");
		mScoreSaveEntry.cuser = intent.getStringExtra(RecordAct.CUSER_ID);
		mScoreSaveEntry.hole_id = intent.getStringExtra(RecordAct.HOLE_ID);
		mScoreSaveEntry.match_id = intent.getStringExtra(RecordAct.MATCH_ID);
		mScoreSaveEntry.player_id = intent.getStringExtra(RecordAct.PLAYER_ID);
		mScoreSaveEntry.round_id = intent.getStringExtra(RecordAct.ROUND_ID);

		((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.hole) + ' '
				+ mScoreSaveEntry.hole_id + "  " + getResources().getString(R.string.par) + ' '
				+ intent.getIntExtra(RecordAct.PAR, 0));
		mScoreET = (EditText) findViewById(R.id.score_ed);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);

		mProgressDialog = new LoadingDialog(this);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setTitle(null);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the loading dialog stops a request that is still running, so neither
				// onComplete nor onError is expected afterwards.
				if (mScoreSaveHttp != null && !mScoreSaveHttp.isFinished()) {
					mScoreSaveHttp.interrupt();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			finish();
			return;
		}
		String str = mScoreET.getText().toString().trim();
		if (EmptyUtils.isEmpty(str)) {
			mScoreET.setError(getResources().getString(R.string.error_score_none));
		} else if (Integer.parseInt(str) == 0) {
			mScoreET.setError(getResources().getString(R.string.error_score_zero));
		} else {
			saveScore(Integer.parseInt(str));
		}
	}

	private void saveScore(int s) {
		score = s;
		mScoreSaveEntry.score = String.valueOf(s);
		// The URL is rebuilt on each save from the match host plus a fixed path and the entry's
		// method path.
		mScoreSaveEntry.url = "http://" + matchCodeUrl + "/pdainter_v201801" + ScoreSaveEntry.METHOD_URL;
		mProgressDialog.setMessage(getResources().getString(R.string.save_score));
		mProgressDialog.show();
		mScoreSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {
			@Override
			protected void onComplete(ScoreSaveOrClearVo result) {
				mProgressDialog.dismiss();
				// A reply with result 0 is treated the same as a network error: a toast is shown,
				// then the backup path runs.
				if (result.result == 0) {
					showLongToast(R.string.error_savescore);
					saveFailed();
				} else {
					delBackup();
					finishWithResult(true, result.topar);
				}
			}

			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
				saveFailed();
			}
		});
	}

	// 保存失败：备份成绩后返回；ThirdScoreRecordAct（String index）自身不备份，留在本页可重试
	private void saveFailed() {
		// When index is a String, nothing is stored and finish is not called, so the page stays
		// open with the typed score for another try.
		if (index instanceof String) {
			return;
		}
		ContentValues cv = new ContentValues();
		// The update path changes only the score and flag columns. The ids keep the values from
		// the earlier backup row.
		cv.put("score", mScoreSaveEntry.score);
		cv.put("flag", 1);
		if ("3".equals(flag)) {
			Object[] args = { pager_position, list_position, index };
			SQLiteDao<ScoreErrorBackupForIndefiniteHolesScore> dao = Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
			// Upsert: if a row matches the key, it is updated; otherwise a full row is inserted.
			// The other two tables below follow the same pattern.
			if (!EmptyUtils.isEmpty(dao.get(WHERE + " and hole_index = ?", args))) {
				dao.upd(cv, WHERE + " and hole_index = ?", args);
			} else {
				ScoreErrorBackupForIndefiniteHolesScore b = new ScoreErrorBackupForIndefiniteHolesScore();
				b.match_id = mScoreSaveEntry.match_id;
				b.round_id = mScoreSaveEntry.round_id;
				b.player_id = mScoreSaveEntry.player_id;
				b.hole_id = mScoreSaveEntry.hole_id;
				b.cuser = mScoreSaveEntry.cuser;
				b.score = mScoreSaveEntry.score;
				b.flag = 1;
				b.matchCodeUrl = matchCodeUrl;
				b.pager_position = pager_position;
				b.list_position = list_position;
				// flag "3" callers are expected to pass index as an Integer here.
				b.hole_index = (Integer) index;
				dao.save(b);
			}
		} else {
			Object[] args = { pager_position, list_position };
			if (groupOrHoleFlag == 1) {
				SQLiteDao<ScoreErrorBackupForGroupScore> dao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
				if (!EmptyUtils.isEmpty(dao.get(WHERE, args))) {
					dao.upd(cv, WHERE, args);
				} else {
					ScoreErrorBackupForGroupScore b = new ScoreErrorBackupForGroupScore();
					b.match_id = mScoreSaveEntry.match_id;
					b.round_id = mScoreSaveEntry.round_id;
					b.player_id = mScoreSaveEntry.player_id;
					b.hole_id = mScoreSaveEntry.hole_id;
					b.cuser = mScoreSaveEntry.cuser;
					b.score = mScoreSaveEntry.score;
					b.flag = 1;
					b.matchCodeUrl = matchCodeUrl;
					b.pager_position = pager_position;
					b.list_position = list_position;
					dao.save(b);
				}
			} else if (groupOrHoleFlag == 2) {
				SQLiteDao<ScoreErrorBackupForHoleScore> dao = Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
				if (!EmptyUtils.isEmpty(dao.get(WHERE, args))) {
					dao.upd(cv, WHERE, args);
				} else {
					ScoreErrorBackupForHoleScore b = new ScoreErrorBackupForHoleScore();
					b.match_id = mScoreSaveEntry.match_id;
					b.round_id = mScoreSaveEntry.round_id;
					b.player_id = mScoreSaveEntry.player_id;
					b.hole_id = mScoreSaveEntry.hole_id;
					b.cuser = mScoreSaveEntry.cuser;
					b.score = mScoreSaveEntry.score;
					b.flag = 1;
					b.matchCodeUrl = matchCodeUrl;
					b.pager_position = pager_position;
					b.list_position = list_position;
					dao.save(b);
				}
			}
			// The caller's error text is set only when one of the two group or hole tables was
			// written.
			if (recordActErrorTV != null && groupOrHoleFlag != 0) {
				recordActErrorTV.setError(getResources().getString(R.string.error_have_backup) + ":" + score);
			}
		}
		finishWithResult(false, null);
	}

	// 保存成功：删除该成绩的备份（同 RecordAct / IndefiniteHolesScoreRecordAct）
	private void delBackup() {
		// For flag "3", only an Integer index has a backup row to delete.
		if ("3".equals(flag)) {
			if (index instanceof Integer) {
				Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class).del(WHERE + " and hole_index = ?",
						new Object[] { pager_position, list_position, index });
			}
		} else if (groupOrHoleFlag == 1) {
			Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class).del(WHERE, new Object[] { pager_position, list_position });
		} else if (groupOrHoleFlag == 2) {
			Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class).del(WHERE, new Object[] { pager_position, list_position });
		}
	}

	private void finishWithResult(boolean success, String topar) {
		Intent intent = new Intent();
		intent.putExtra(RecordAct.RESULT_SCORE, score);
		intent.putExtra(RecordAct.RESULT_TOPAR, topar);
		intent.putExtra("successFlag", success);
		intent.putExtra("index", index);
		// The caller's request code is reused as the result code, so the caller can tell which
		// kind of page answered.
		setResult("3".equals(flag) ? RecordAct.REQUEST_CODE_THIRDSCORE : RecordAct.REQUEST_CODE_GROUPSCORE_OR_18HOLES,
				intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference so the caller's TextView is not kept after this page closes.
		recordActErrorTV = null;
		super.onDestroy();
	}
}
