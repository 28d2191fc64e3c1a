/*
 * Resubmits every cached indefinite-hole score on each Common.TIME_CHANGED_ACTION broadcast, one
 * row at a time in list order. Each request's callback advances the index k and calls exce again,
 * so the next request starts only after the previous reply or error. A successful reply (result
 * null or non-zero) deletes the matching row and rewrites that player's comma-separated score
 * string and topar in the static mPlayersCache. After the last row, mHandler receives a what=1
 * message if at least one request succeeded during the pass.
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
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主界面的Pager切页不定洞成绩 数据变化广播注册对象
 *
 * */
@SuppressLint("SimpleDateFormat")
public class DataChangeReceiverForIndefiniteHolesScoreOfMain extends BroadcastReceiver {
	
	/** 成绩重新提交后通知界面的Handler **/
	public static Handler mHandler;
	
	/**
	 * Group count; when it is 1, every pager maps to cache key 0, otherwise the key is
	 * pager_position - 1.
	 */
	private int mGroups;
	/**
	 * Reset to false when a pass starts, set true by any successful reply, and read once the list
	 * is exhausted.
	 */
	private boolean saveFlag;
	
	/**
	 * Created in the constructor and created again in onReceive if it is null.
	 */
	private SQLiteDao<ScoreErrorBackupForIndefiniteHolesScore> mScoreErrorBackupForIndefiniteHolesScoreDao;
	/**
	 * onReceive starts a new pass only when both request handles are absent or finished.
	 */
	private Http<ScoreSaveEntry> mSaveHttp;
	private Http<ScoreClearEntry> mClearHttp;
	/**
	 * Request bodies built in exce; the save callback reads mScoreSaveEntry.score to update the
	 * cache.
	 */
	private ScoreSaveEntry mScoreSaveEntry;
	private ScoreClearEntry mScoreClearEntry;
	
	private List<ScoreErrorBackupForIndefiniteHolesScore> mScoreErrorBackupForIndefiniteHolesScores;
	
	private static final String COMMA = ",";
	
	/** 球员的缓存 **/
	public static ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache;
	
	/** 构造函数 **/
	public DataChangeReceiverForIndefiniteHolesScoreOfMain(int groups) {
		this.mGroups = groups;
		mScoreErrorBackupForIndefiniteHolesScoreDao =
				Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (Common.TIME_CHANGED_ACTION.equals(intent.getAction())) {
				Log.i("scorer_dev", "1秒钟重新保存成绩_DataChangeReceiverForIndefiniteHolesScoreOfMain" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
				
				mScoreErrorBackupForIndefiniteHolesScores = new ArrayList<ScoreErrorBackupForIndefiniteHolesScore>();
				if (mScoreErrorBackupForIndefiniteHolesScoreDao == null) {
					mScoreErrorBackupForIndefiniteHolesScoreDao =
							Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
				}
				// Loads all cached rows with no filter, replacing the empty list created above.
				mScoreErrorBackupForIndefiniteHolesScores = mScoreErrorBackupForIndefiniteHolesScoreDao.get();
				
				if (mScoreErrorBackupForIndefiniteHolesScores != null && mScoreErrorBackupForIndefiniteHolesScores.size() > 0) {
					if (mSaveHttp == null || mSaveHttp.isFinished()) {
						if (mClearHttp == null || mClearHttp.isFinished()) {
							// Must be reset before each pass, so the final message reflects only
							// this pass's replies.
							saveFlag = false;
							new SubmitBackupScoreTask(mScoreErrorBackupForIndefiniteHolesScores).execute();
						}
					}
				}
			}
		}
	}
	
	private class SubmitBackupScoreTask extends AsyncTask<Void, Void, Void> {
		
		private List<ScoreErrorBackupForIndefiniteHolesScore> mList;
		private ScoreErrorBackupForIndefiniteHolesScore vo;
		
		/**
		 * Index of the row being sent; each callback increments it, so each row is tried once per
		 * pass.
		 */
		private int k = 0;
		
		public SubmitBackupScoreTask(List<ScoreErrorBackupForIndefiniteHolesScore> mList) {
			this.mList = mList;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			exce();
			
			return null;
		}
		
		/**
		 * Runs first on the task's background thread, then again from each HTTP callback, which
		 * chains the requests.
		 */
		private void exce() {
			if (k < mList.size()) {
				vo = mList.get(k);
				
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
					
					saveScore(vo.pager_position, vo.list_position, vo.hole_index);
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
					
					clearScore(vo.pager_position, vo.list_position, vo.hole_index);
				}
			} else {
				// All rows are handled; the page is told to refresh only if something was stored.
				if (saveFlag) {
					if (mHandler != null) {
						Message msg = new Message();
						msg.what = 1;
						
						mHandler.sendMessage(msg);
					}
				}
			}
		}
		
		private void saveScore(final int pager_position, final int list_position, final int hole_index) {
			Object[] selectionArgs = new Object[] { pager_position, list_position, hole_index };
			
			mSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {
				@Override
				protected void onError(Part part, Throwable ex) {
					// A failed row stays in the database for the next broadcast, and the pass
					// moves on to the next row.
					k++;
					
					exce();
				}
				
				@Override
				protected void onComplete(ScoreSaveOrClearVo result) {
					// 提交成功 清除缓存
					if (result.result == null || result.result != 0) {
						// Deletes by pager, list and hole index, so other holes cached for the
						// same player stay.
						mScoreErrorBackupForIndefiniteHolesScoreDao.del("pager_position = ? and list_position = ? and hole_index = ?", selectionArgs);
						
						/** 第一：通知页面更新score **/
						saveFlag = true;
						// The -1 limit keeps trailing empty slots: "4,,99," splits into four
						// items, and with hole_index 1 and score 3 it is rebuilt as "4,3,-, ".
						// hole_index must be below the item count.
						String[] originalScore = mPlayersCache.get(mGroups == 1 ? 0 : (pager_position - 1)).get(list_position).score.split(COMMA, -1);
						originalScore[hole_index] = mScoreSaveEntry.score;
						
						StringBuffer newScore = new StringBuffer();
						for (int i = 0; i < originalScore.length; i++) {
							// An empty slot is written as a single space, and "99" is shown as
							// "-".
							newScore.append(EmptyUtils.isEmpty(originalScore[i]) ? ' ' : originalScore[i].equals("99") ? "-" : originalScore[i]);
							if (i != originalScore.length - 1) {
								newScore.append(COMMA);
							}
						}
						
						mPlayersCache.get(mGroups == 1 ? 0 : (pager_position - 1)).get(list_position).score = newScore.toString();
						mPlayersCache.get(mGroups == 1 ? 0 : (pager_position - 1)).get(list_position).topar = result.topar;
					}
					
					// Advances whether or not the reply counted as success, so one failing row
					// cannot stall the pass.
					k++;
					
					exce();
				}
			});
		}
		
		private void clearScore(final int pager_position, final int list_position, final int hole_index) {
			Object[] selectionArgs = new Object[] { pager_position, list_position, hole_index };
			
			mClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {
				@Override
				protected void onError(Part part, Throwable ex) {
					k++;
					
					exce();
				}
				
				@Override
				protected void onComplete(ScoreSaveOrClearVo result) {
					// 提交成功 清除缓存
					if (result.result == null || result.result.intValue() != 0) {
						mScoreErrorBackupForIndefiniteHolesScoreDao.del("pager_position = ? and list_position = ? and hole_index = ?", selectionArgs);
						
						/** 第一：通知页面更新score **/
						saveFlag = true;
						String[] originalScore = mPlayersCache.get(mGroups == 1 ? 0 : (pager_position - 1)).get(list_position).score.split(COMMA, -1);
						// Clearing empties the slot, which the loop below writes as a space.
						originalScore[hole_index] = "";
						
						StringBuffer newScore = new StringBuffer();
						for (int i = 0; i < originalScore.length; i++) {
							newScore.append(EmptyUtils.isEmpty(originalScore[i]) ? ' ' : originalScore[i].equals("99") ? "-" : originalScore[i]);
							if (i != originalScore.length - 1) {
								newScore.append(COMMA);
							}
						}
						
						mPlayersCache.get(mGroups == 1 ? 0 : (pager_position - 1)).get(list_position).score = newScore.toString();
						mPlayersCache.get(mGroups == 1 ? 0 : (pager_position - 1)).get(list_position).topar = result.topar;
					}
					
					// Moves to the next row after a reply, whatever its result.
					k++;
					
					exce();
				}
			});
		}

	}
	
}
