/*
 * Resends channel-type score saves and clears that were left in the local backup table, once per
 * time-changed broadcast. Each broadcast loads the backup rows for this receiver's pager and list
 * position and, if no earlier save or clear request is still running, starts a task that sends
 * them one at a time. The next row is sent only from the callback of the previous request, whether
 * it succeeded or failed. A reply whose result is not 0 deletes the row and updates the shared
 * static score arrays at the row's hole_index. After the last row, mHandler gets a message if any
 * reply in the pass succeeded.
 */
package cn.elrirel.wifigolfscorer.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.elrirel.wifigolfscorer.Common;
import cn.elrirel.wifigolfscorer.http.ScoreClearEntry;
import cn.elrirel.wifigolfscorer.http.ScoreSaveEntry;
import cn.elrirel.wifigolfscorer.json.ScoreSaveOrClearVo;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Descript:通道型成绩录入页面监听广播<br>
 */
@SuppressLint("SimpleDateFormat")
public class DataChangeReceiverForIndefiniteHolesScoreOfScore extends
		BroadcastReceiver {
	private List<ScoreErrorBackupForIndefiniteHolesScore> mScoreErrorBackupForIndefiniteHolesScoress;
	private SQLiteDao<ScoreErrorBackupForIndefiniteHolesScore> mScoreErrorBackupForIndefiniteHolesScoreDao;
	private ScoreSaveEntry mScoreSaveEntry;
	private ScoreClearEntry mScoreClearEntry;
	/**
	 * Shared arrays indexed by a row's hole_index; they are written without null checks, so they
	 * must be assigned before any reply arrives.
	 */
	public static String[] scores = null;
	public static Integer[] backupFlags = null;
	public static String[] backupScores = null;
	/**
	 * Only backup rows with this pager and list position are resent by this receiver.
	 */
	private int pager_position = 0;
	private int list_position = 0;
	/**
	 * Request handles kept so onReceive can tell whether a pass is still in flight.
	 */
	private Http<ScoreSaveEntry> saveHttp;
	/**
	 * topar, index and saveFlag describe the last successful reply of the current pass.
	 */
	private String topar;
	private int index;
	private boolean saveFlag;
	private Http<ScoreClearEntry> clearHttp;

	/**
	 * Receives a message with what = 1 and a Bundle of topar and index at the end of a pass in
	 * which some request succeeded.
	 */
	public static Handler mHandler;
	
	/**
	 * The DAO is fetched here and again in onReceive if it is null.
	 */
	public DataChangeReceiverForIndefiniteHolesScoreOfScore(int pager_position,int list_position){
		this.pager_position = pager_position;
		this.list_position = list_position;
		saveFlag = false;
		mScoreErrorBackupForIndefiniteHolesScoreDao = Broid
				.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Common.TIME_CHANGED_ACTION.equals(action)) {
				Log.i("ScoreDebug", "1秒钟重新保存成绩_DataChangeReceiverForIndefiniteHolesScoreOfScore"
						+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
				Object[] whereArgs = new Object[] { pager_position,
						list_position };
				if (mScoreErrorBackupForIndefiniteHolesScoreDao == null) {
					mScoreErrorBackupForIndefiniteHolesScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
				}
				mScoreErrorBackupForIndefiniteHolesScoress = new ArrayList<ScoreErrorBackupForIndefiniteHolesScore>();
				mScoreErrorBackupForIndefiniteHolesScoress = mScoreErrorBackupForIndefiniteHolesScoreDao
						.get("pager_position = ? and list_position = ?",
								whereArgs);
				if (mScoreErrorBackupForIndefiniteHolesScoress != null
						&& mScoreErrorBackupForIndefiniteHolesScoress.size() > 0) {
					// A null handle means no request of that kind has started yet; waiting for
					// both keeps two passes from sending the same rows at once.
					if (saveHttp == null || saveHttp.isFinished()) {
						if (clearHttp == null || clearHttp.isFinished()) {
							// Reset so the end-of-pass message reflects only this pass.
							saveFlag = false;
							new SubmitBackupScoreTask(mScoreErrorBackupForIndefiniteHolesScoress)
									.execute();
						}
					}
				}
			}
		}

	}

	/**
	 * Walks the row list with k, one HTTP request per row.
	 */
	private class SubmitBackupScoreTask extends AsyncTask<Void, Void, Void> {

		private List<ScoreErrorBackupForIndefiniteHolesScore> vos;
		private ScoreErrorBackupForIndefiniteHolesScore vo;
		private int k = 0;

		public SubmitBackupScoreTask(
				List<ScoreErrorBackupForIndefiniteHolesScore> vos) {
			this.vos = vos;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This only starts the first request; later rows are sent from the HTTP callbacks.
			exce();
			return null;
		}

		private void exce() {
			// With 3 rows, k goes 0, 1 and 2, sending one request each; when k reaches 3, the else
			// branch runs.
			if (k < vos.size()) {
				vo = vos.get(k);
				// A row whose flag is neither 1 nor 2 sends nothing and does not advance k, so the
				// pass ends there without a handler message.
				if (vo.flag == 1) {
					mScoreSaveEntry = new ScoreSaveEntry();
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("http://")
							.append(vo.matchCodeUrl)
							.append("/pdainter_v201801")
							.append("/scoresave.php");
					mScoreSaveEntry.url = stringBuffer.toString();
					mScoreSaveEntry.match_id = vo.match_id;
					mScoreSaveEntry.round_id = vo.round_id;
					mScoreSaveEntry.player_id = vo.player_id;
					mScoreSaveEntry.hole_id = vo.hole_id;
					mScoreSaveEntry.score = vo.score;
					mScoreSaveEntry.cuser = vo.cuser;
					saveScore(vo.pager_position, vo.list_position, vo.hole_index);
				} else if (vo.flag == 2) {
					mScoreClearEntry = new ScoreClearEntry();
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("http://")
							.append(vo.matchCodeUrl)
							.append("/pdainter_v201801")
							.append("/scoredel.php");
					mScoreClearEntry.url = stringBuffer.toString();
					mScoreClearEntry.match_id = vo.match_id;
					mScoreClearEntry.round_id = vo.round_id;
					mScoreClearEntry.player_id = vo.player_id;
					mScoreClearEntry.hole_id = vo.hole_id;
					mScoreClearEntry.cuser = vo.cuser;
					clearScore(vo.pager_position, vo.list_position, vo.hole_index);
				}
			}else {
				// Only one message is sent per pass, carrying the topar and index of the last
				// successful reply.
				if (saveFlag && mHandler != null) {
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putString("topar", topar);
					data.putInt("index", index);
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			}
		}

		private void saveScore(final int pagerPosition, final int listPosition, final int index) {
			// The row's three keys select exactly the row being sent, for deletion once the server
			// accepts it.
			final Object[] whereArgs = new Object[] { pagerPosition, listPosition, index };
			saveHttp = Broid.http(mScoreSaveEntry,
					new HttpCallback<ScoreSaveOrClearVo>() {
						@Override
						protected void onComplete(ScoreSaveOrClearVo result) {
							// Any result other than Integer 0 counts as success, including a null
							// result.
							if (!Integer.valueOf(0).equals(result.result)) {
								mScoreErrorBackupForIndefiniteHolesScoreDao.del("pager_position = ? and list_position = ? and hole_index = ?",whereArgs);
								// mScoreSaveEntry still holds this row's values, because the next
								// row's entry is built only after this callback.
								scores[index] = mScoreSaveEntry.score;
								backupFlags[index] = null;
								backupScores[index] = null;
								topar = result.topar;
								DataChangeReceiverForIndefiniteHolesScoreOfScore.this.index = index;
								saveFlag = true;
							}
							// Advance even on rejection; the rejected row stays in the table and
							// is retried on a later broadcast.
							k++;
							exce();
						}

						@Override
						protected void onError(Part part, Throwable e) {
							// A failed request leaves the row in the table for the next pass.
							k++;
							exce();
						}

					});
		}

		private void clearScore(final int pagerPosition, final int listPosition, final int index) {
			final Object[] whereArgs = new Object[] { pagerPosition, listPosition, index };
			clearHttp = Broid.http(mScoreClearEntry,
					new HttpCallback<ScoreSaveOrClearVo>() {
						@Override
						protected void onComplete(ScoreSaveOrClearVo result) {
							if (!Integer.valueOf(0).equals(result.result)) {
								mScoreErrorBackupForIndefiniteHolesScoreDao.del("pager_position = ? and list_position = ? and hole_index = ?",whereArgs);
								// A cleared hole is shown as an empty score.
								scores[index] = "";
								backupFlags[index] = null;
								backupScores[index] = null;
								topar = result.topar;
								DataChangeReceiverForIndefiniteHolesScoreOfScore.this.index = index;
								saveFlag = true;
							}
							k++;
							exce();
						}

						@Override
						protected void onError(Part part, Throwable e) {
							k++;
							exce();
						}

					});
		}

	}
}
