/*
 * Resubmits cached hole scores for one pager and list position each time a broadcast with action
 * Common.TIME_CHANGED_ACTION arrives. The receiver reads backup rows for its position from SQLite
 * and sends only the first one. If the row's flag is 1 it sends a save request, and if the flag is
 * 2 it sends a delete request. When the reply's result is null or non-zero, the rows for that
 * position are removed and the static mHandler gets a message. A new submission starts only when
 * neither earlier request handle exists or both report finished.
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
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 洞成绩专用 数据变化广播注册对象,用于网络断开时的成绩缓存
 * 
 * */
@SuppressLint("SimpleDateFormat")
public class DataChangeReceiverForHoleScoreOfScore extends BroadcastReceiver {
	
	/** 成绩重新提交后通知界面的Handler **/
	public static Handler mHandler;
	
	/**
	 * DAO for the backup rows. It is created in the constructor and created again in onReceive if
	 * it is null.
	 */
	private SQLiteDao<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScoreDao;
	/**
	 * Handles of the last save and delete requests; onReceive checks isFinished on both before
	 * starting another submission.
	 */
	private Http<ScoreSaveEntry> mSaveHttp;
	private Http<ScoreClearEntry> mClearHttp;
	/**
	 * Request bodies built in exce; the save callback reads mScoreSaveEntry.score again after the
	 * reply.
	 */
	private ScoreSaveEntry mScoreSaveEntry;
	private ScoreClearEntry mScoreClearEntry;
	
	/**
	 * Position this receiver watches; both values fill the query placeholders, so only rows for
	 * this position are resubmitted.
	 */
	private int pager_position;
	private int list_position;
	private List<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScores;
	
	/** 构造函数 **/
	public DataChangeReceiverForHoleScoreOfScore(int parent_position, int child_position) {
		this.pager_position = parent_position;
		this.list_position = child_position;
		mScoreErrorBackupForHoleScoreDao = 
				Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (Common.TIME_CHANGED_ACTION.equals(intent.getAction())) {
				Log.i("scorer_dev", "1秒钟重新保存成绩_DataChangeReceiverForHoleScoreOfScore" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
				
				// The order of the values must match the two ? placeholders in the query.
				Object[] args = new Object[] {pager_position, list_position};
				
				mScoreErrorBackupForHoleScores = new ArrayList<ScoreErrorBackupForHoleScore>();
				if (mScoreErrorBackupForHoleScoreDao == null) {
					mScoreErrorBackupForHoleScoreDao = 
							Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
				}
				// The query result replaces the empty list created just above.
				mScoreErrorBackupForHoleScores = mScoreErrorBackupForHoleScoreDao.get("pager_position = ? and list_position = ?", args);
				
				if (mScoreErrorBackupForHoleScores != null && mScoreErrorBackupForHoleScores.size() > 0) {
					// A new task is skipped while either request handle exists and is not
					// finished; the rows stay cached for a later broadcast.
					if (mSaveHttp == null || mSaveHttp.isFinished()) {
						if (mClearHttp == null || mClearHttp.isFinished()) {
							new SubmitBackupScoreTask(mScoreErrorBackupForHoleScores).execute();
						}
					}
				}
			}
		}
	}
	
	private class SubmitBackupScoreTask extends AsyncTask<Void, Void, Void> {
		
		private ScoreErrorBackupForHoleScore vo;
		
		public SubmitBackupScoreTask(List<ScoreErrorBackupForHoleScore> mList) {
			// Only the first row is sent, but a successful reply deletes every row matching this
			// pager and list position.
			vo = mList.get(0);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			exce();
			
			return null;
		}
		
		/**
		 * Picks the request type from the flag: 1 sends the score, 2 asks the server to delete it,
		 * and any other value sends nothing.
		 */
		private void exce() {
			if (vo.flag == 1) {
				mScoreSaveEntry = new ScoreSaveEntry();
				
				StringBuffer url = new StringBuffer();
				url.append("http://").append(vo.matchCodeUrl).append("/").append("pdainter_v201801").append("/").append("scoresave.php");
				mScoreSaveEntry.url = url.toString();
				mScoreSaveEntry.match_id = vo.match_id;
				mScoreSaveEntry.round_id = vo.round_id;
				mScoreSaveEntry.player_id = vo.player_id;
				mScoreSaveEntry.hole_id = vo.hole_id;
				mScoreSaveEntry.score = vo.score;
				mScoreSaveEntry.cuser = vo.cuser;
				
				saveScore(vo.pager_position, vo.list_position);
			} else if (vo.flag == 2) {
				mScoreClearEntry = new ScoreClearEntry();
				
				StringBuffer url = new StringBuffer();
				url.append("http://").append(vo.matchCodeUrl).append("/").append("pdainter_v201801").append("/").append("scoredel.php");
				mScoreClearEntry.url = url.toString();
				mScoreClearEntry.match_id = vo.match_id;
				mScoreClearEntry.round_id = vo.round_id;
				mScoreClearEntry.player_id = vo.player_id;
				mScoreClearEntry.hole_id = vo.hole_id;
				mScoreClearEntry.cuser = vo.cuser;
				
				clearScore(vo.pager_position, vo.list_position);
			}
		}
		
		private void saveScore(final int pager_position, final int list_position) {
			// The values come from the row (vo), not from the receiver's fields; they are captured
			// for the delete in the callback.
			Object[] selectionArgs = new Object[] { pager_position, list_position };
			
			mSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {
				// A failed request leaves the row in the database, so the next broadcast tries it
				// again.
				@Override
				protected void onError(Part part, Throwable ex) {
				}
				
				@Override
				protected void onComplete(ScoreSaveOrClearVo result) {
					// 提交成功 清除缓存
					if (result.result == null || result.result != 0) {
						mScoreErrorBackupForHoleScoreDao.del("pager_position = ? and list_position = ?", selectionArgs);
						
						Message msg = new Message();
						// The handler tells replies apart by what: 1 for a save with score and
						// topar, 2 for a delete with topar only.
						msg.what = 1;
						Bundle b = new Bundle();
						// The cached score string must be numeric here, or parseInt throws.
						b.putInt("score", Integer.parseInt(mScoreSaveEntry.score));
						b.putString("topar", result.topar);
						msg.obj = b;
						// mHandler must be assigned before a reply succeeds, because it is used
						// without a check.
						mHandler.sendMessage(msg);
					}
				}
			});
		}
		
		/**
		 * Mirrors saveScore but sends no score, and the message carries only topar.
		 */
		private void clearScore(final int pager_position, final int list_position) {
			Object[] selectionArgs = new Object[] { pager_position, list_position };
			
			mClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {
				@Override
				protected void onError(Part part, Throwable ex) {
				}
				
				@Override
				protected void onComplete(ScoreSaveOrClearVo result) {
					// 提交成功 清除缓存
					if (result.result == null || result.result.intValue() != 0) {
						mScoreErrorBackupForHoleScoreDao.del("pager_position = ? and list_position = ?", selectionArgs);
						
						Message msg = new Message();
						msg.what = 2;
						Bundle b = new Bundle();
						b.putString("topar", result.topar);
						msg.obj = b;
						mHandler.sendMessage(msg);
					}
				}
			});
		}

	}
	
}
