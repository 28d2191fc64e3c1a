/*
 * Resends score saves and clears that were kept in a local SQLite backup after they failed. On
 * each TIME_CHANGED_ACTION broadcast it loads all backup rows. If no earlier request is still
 * running, it starts a task that sends the rows one at a time, and each request is started from
 * the previous request's callback. A success deletes the matching rows and updates the shared
 * static mPlayersCache. After the last row, mHandler gets message 1 if any row succeeded.
 */
package cn.elrirel.wifigolfscorer.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.elrirel.wifigolfscorer.Common;
import cn.elrirel.wifigolfscorer.http.ScoreClearEntry;
import cn.elrirel.wifigolfscorer.http.ScoreSaveEntry;
import cn.elrirel.wifigolfscorer.json.ScoreSaveOrClearVo;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 項目: WifiGolfScorer<br>
 * 包: cn.elrirel.wifigolfscorer.receiver<br>
 * 類: DataChangeReceiverForGroupScoreOfMain<br>
 * 描述: 广播接收器，重新提交保存失败的成绩<br>
 */
@SuppressLint("SimpleDateFormat")
public class DataChangeReceiverForGroupScoreOfMain extends BroadcastReceiver {

	private int						holes;
	/**
	 * Set by other code; if it is null, the end-of-batch message is skipped.
	 */
	public static Handler			mHandler;
	private Http<ScoreSaveEntry>	mSaveHttp;
	private ScoreSaveEntry mScoreSaveEntry;
	/**
	 * The key is a page index from 0, and the list index is a backup row's list_position. It must
	 * be assigned before any request succeeds, because the callbacks use it without a null check.
	 */
	public static ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache;
	/**
	 * Cleared before each batch and set by any success.
	 */
	private boolean					saveFlag;
	private Http<ScoreClearEntry>	mClearHttp;
	private ScoreClearEntry			mScoreClearEntry;

	private SQLiteDao<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScoreDao;
	private List<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScores;

	public DataChangeReceiverForGroupScoreOfMain(int holes){
		this.holes = holes;
		mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (Common.TIME_CHANGED_ACTION.equals(intent.getAction())) {
				Log.i("zhaofei", "1秒钟重新保存成绩_DataChangeReceiverForGroupScoreOfMain" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
				mScoreErrorBackupForGroupScores = new ArrayList<ScoreErrorBackupForGroupScore>();
				if (mScoreErrorBackupForGroupScoreDao == null) {
					mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
				}
				mScoreErrorBackupForGroupScores = mScoreErrorBackupForGroupScoreDao.get();
				// If the latest save or clear request has not finished, this tick does nothing and
				// the rows wait for a later tick.
				if (mScoreErrorBackupForGroupScores != null && mScoreErrorBackupForGroupScores.size() > 0
						&& (mSaveHttp == null || mSaveHttp.isFinished())
						&& (mClearHttp == null || mClearHttp.isFinished())) {
					saveFlag = false;
					new SubmitBackupScoreTask(mScoreErrorBackupForGroupScores).execute();
				}
			}
		}
	}

	private class SubmitBackupScoreTask extends AsyncTask<Void, Void, Void> {
		private List<ScoreErrorBackupForGroupScore>	mList;
		/**
		 * Index of the row being sent. Every callback advances it on success or error, so a
		 * failing row is skipped in this batch but stays in the table for a later tick.
		 */
		private int									k	= 0;
		private ScoreErrorBackupForGroupScore vo;

		public SubmitBackupScoreTask(List<ScoreErrorBackupForGroupScore> list){
			mList = list;
		}

		@Override
		protected Void doInBackground(Void... params) {
			exce();
			return null;
		}

		private void exce() {
			if (k < mList.size()) {
				vo = mList.get(k);
				// A flag other than 1 or 2 sends nothing and gets no callback, so the chain stops
				// at that row and no message is sent.
				if (vo.flag == 1) { // 保存成績
					mScoreSaveEntry = new ScoreSaveEntry();
					final StringBuffer sb = new StringBuffer();
					sb.append("http://")
							.append(vo.matchCodeUrl)
							.append("/pdainter_v201801")
							.append("/scoresave.php");
					// The target is built from the row's own matchCodeUrl, so each retry goes to
					// the host stored with that row.
					mScoreSaveEntry.url = sb.toString();
					mScoreSaveEntry.match_id = vo.match_id;
					mScoreSaveEntry.round_id = vo.round_id;
					mScoreSaveEntry.player_id = vo.player_id;
					mScoreSaveEntry.hole_id = vo.hole_id;
					mScoreSaveEntry.score = vo.score;
					mScoreSaveEntry.cuser = vo.cuser;
					saveScore(vo.pager_position, vo.list_position);
				} else if (vo.flag == 2) { // 清空成績
					mScoreClearEntry = new ScoreClearEntry();
					final StringBuffer sb = new StringBuffer();
					sb.append("http://")
							.append(vo.matchCodeUrl)
							.append("/pdainter_v201801")
							.append("/scoredel.php");
					mScoreClearEntry.url = sb.toString();
					mScoreClearEntry.match_id = vo.match_id;
					mScoreClearEntry.round_id = vo.round_id;
					mScoreClearEntry.player_id = vo.player_id;
					mScoreClearEntry.hole_id = vo.hole_id;
					mScoreClearEntry.cuser = vo.cuser;
					clearScore(vo.pager_position, vo.list_position);
				}
			} else {
				// Reached after the last row; the message goes out only if saveFlag records a
				// success.
				if (saveFlag && mHandler != null) {
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				}
			}
		}

		private void saveScore(final int pagerPosition, final int listPosition) {
			// The delete matches on positions only, so one success removes every backup row for
			// that cell. For example, an old save and a later clear for page 2, row 4 are both
			// deleted, yet the clear is still sent from the snapshot list.
			Object[] whereArgs = { pagerPosition, listPosition };
			mSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {

				@Override
				protected void onComplete(ScoreSaveOrClearVo scoreSaveVo) {
					// Any result other than 0 counts as success, including null, because
					// Integer.valueOf(0).equals(null) is false.
					if (!Integer.valueOf(0).equals(scoreSaveVo.result)) {
						mScoreErrorBackupForGroupScoreDao.del(
								"pager_position = ? and list_position = ?", whereArgs);
						saveFlag = true;
						// With one hole the page is always 0. Otherwise pagerPosition counts from
						// 1, so pagerPosition 3 updates the list at key 2, row listPosition.
						mPlayersCache.get(
								holes == 1 ? 0 : pagerPosition - 1).get(
								listPosition).score = String
								.valueOf(mScoreSaveEntry.score);
						// Copies the returned topar into the same row of pages 0 to holes-1. Pages
						// not in the cache are skipped, and i equal to holes or holes+1 does
						// nothing.
						for (int i = 0; i < holes + 2; i++) {
							if (i < holes && mPlayersCache.get(i) != null) { // rounds not loaded yet (pda mode 4)
								mPlayersCache.get(i).get(listPosition)
										.topar = scoreSaveVo.topar;
							}
						}
					}
					k++;
					exce();
				}

				@Override
				protected void onError(Part part, Throwable throwable) {
					k++;
					exce();
				}
			});
		}

		private void clearScore(final int pagerPosition, final int listPosition) {
			Object[] whereArgs = { pagerPosition, listPosition };
			mClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {

				@Override
				protected void onComplete(ScoreSaveOrClearVo result) {
					if (!Integer.valueOf(0).equals(result.result)) {
						mScoreErrorBackupForGroupScoreDao
								.del("pager_position = ? and list_position = ?",
										whereArgs);
						saveFlag = true;
						mPlayersCache
								.get(holes == 1 ? 0 : pagerPosition - 1)
								.get(listPosition).score = "";
						for (int i = 0; i < holes + 2; i++) {
							if (i < holes && mPlayersCache.get(i) != null) {
								mPlayersCache.get(i).get(listPosition)
										.topar = result.topar;
							}
						}
					}
					k++;
					exce();
				}

				@Override
				protected void onError(Part part, Throwable throwable) {
					k++;
					exce();
				}
			});
		}
	}
}
