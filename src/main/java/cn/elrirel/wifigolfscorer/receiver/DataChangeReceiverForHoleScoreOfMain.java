/*
 * Retries every hole-score save or delete that failed earlier and was backed up to SQLite, and
 * copies successful results into the shared mPlayersCache. On each time-changed broadcast,
 * onReceive loads all backup rows and, when no earlier save or clear request is still running,
 * resets saveFlag and starts SubmitBackupScoreTask. The task sends the rows one at a time: each
 * HTTP callback, success or error, advances the index k and calls exce again, so the requests run
 * in a chain rather than in parallel. Once the list is used up, mHandler gets a single message 1,
 * but only if at least one row succeeded.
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
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;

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
 * description:洞成绩提交失败的重新提交并更新界面
 */
@SuppressLint("SimpleDateFormat")
public class DataChangeReceiverForHoleScoreOfMain extends BroadcastReceiver {

    //以页为KEY
    public static ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache;

    /**
     * Rows read on the last broadcast; one task walks through the whole list.
     */
    private List<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScores;
    private SQLiteDao<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScoreDao;

    public static Handler mHandler;
    private Http<ScoreSaveEntry> mSaveHttp;
    private ScoreSaveEntry mScoreSaveEntry;
    private Http<ScoreClearEntry> mClearHttp;
    private ScoreClearEntry mScoreClearEntry;

    private boolean saveFlag;//保存后是否处理成功的标志，false表示没处理
    /**
     * Group count given at construction; with exactly one group every player sits under cache page
     * 0, otherwise under pager_position - 1.
     */
    private int mGroups;

    public DataChangeReceiverForHoleScoreOfMain(int groups) {
        super();
        mGroups = groups;
        mScoreErrorBackupForHoleScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent && Common.TIME_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i("zhaofei", "1秒钟重新保存成绩_DataChangeReceiverForHoleScoreOfMain" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
            mScoreErrorBackupForHoleScores = new ArrayList<ScoreErrorBackupForHoleScore>();
            if (null == mScoreErrorBackupForHoleScoreDao) {
                mScoreErrorBackupForHoleScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
            }
            // Unlike the group receiver, this reads every backup row with no position filter.
            mScoreErrorBackupForHoleScores = mScoreErrorBackupForHoleScoreDao.get();
            if (null != mScoreErrorBackupForHoleScores && mScoreErrorBackupForHoleScores.size() > 0) {
                // A new run starts only when the latest save and clear requests are null or
                // finished, so two chains do not overlap.
                if (null == mSaveHttp || mSaveHttp.isFinished()) {
                    if (null == mClearHttp || mClearHttp.isFinished()) {
                        // Reset for each run, so the closing message reflects only this run's
                        // successes.
                        saveFlag = false;
                        new SubmitBackupScoreTask(mScoreErrorBackupForHoleScores).execute();
                    }
                }
            }
        }
    }

    private class SubmitBackupScoreTask extends AsyncTask<Void, Void, Void> {

        private List<ScoreErrorBackupForHoleScore> mList;
        private ScoreErrorBackupForHoleScore vo;
        /**
         * Index of the row being sent; each callback increments it before calling exce again.
         */
        private int k = 0;

        public SubmitBackupScoreTask(List<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScores) {
            this.mList = mScoreErrorBackupForHoleScores;
        }

        @Override
        protected Void doInBackground(Void... params) {
            exce();
            return null;
        }

        private void exce() {
            // Each pass handles row k, and the chain ends once k reaches the list size; with 3
            // rows, the callbacks raise k to 1, 2, then 3, and the else branch runs once.
            if (k < mList.size()) {
                this.vo = mList.get(k);
                // With a flag other than 1 or 2 no request is made, so no callback advances k and
                // the chain stops at that row.
                if (vo.flag == 1) {
                    mScoreSaveEntry = new ScoreSaveEntry();
                    StringBuffer request_url = new StringBuffer();
                    request_url.append("http://").append(vo.matchCodeUrl).append("/pdainter_v201801").append("/scoresave.php");
                    mScoreSaveEntry.url = request_url.toString();
                    mScoreSaveEntry.match_id = vo.match_id;
                    mScoreSaveEntry.round_id = vo.round_id;
                    mScoreSaveEntry.player_id = vo.player_id;
                    mScoreSaveEntry.hole_id = vo.hole_id;
                    mScoreSaveEntry.score = vo.score;
                    mScoreSaveEntry.cuser = vo.cuser;
                    //提交成绩
                    saveScore(vo.pager_position, vo.list_position);
                } else if (vo.flag == 2) {
                    mScoreClearEntry = new ScoreClearEntry();
                    StringBuffer request_url = new StringBuffer();
                    request_url.append("http://").append(vo.matchCodeUrl).append("/pdainter_v201801").append("/scoredel.php");
                    mScoreClearEntry.url = request_url.toString();
                    mScoreClearEntry.match_id = vo.match_id;
                    mScoreClearEntry.round_id = vo.round_id;
                    mScoreClearEntry.player_id = vo.player_id;
                    mScoreClearEntry.hole_id = vo.hole_id;
                    mScoreClearEntry.cuser = vo.cuser;
                    //删除成绩
                    clearScore(vo.pager_position, vo.list_position);
                }
            } else {
                // mHandler is static and may be unset, hence the null check; if every row failed,
                // no message is sent.
                if (saveFlag && null != mHandler) {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }
        }

        // 提交成绩
        private void saveScore(final int pager_position, final int list_position) {
            // The delete matches by position, so every backup row stored for this slot is removed,
            // not only the one just sent.
            final Object[] whereArgs = new Object[]{pager_position, list_position};
            mSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {
                @Override
                protected void onComplete(ScoreSaveOrClearVo result) {
                    // Success here means a null or nonzero result; saveFlag records that this run
                    // had at least one success.
                    if (result.result == null || result.result != 0) { //成功
                        mScoreErrorBackupForHoleScoreDao.del("pager_position = ? and list_position = ?", whereArgs);
                        saveFlag = true;
                        // Picks the cache page from mGroups; for example, with 4 groups and
                        // pager_position 3 it updates page key 2 at index list_position. The next
                        // line selects the same key with the test reversed.
                        mPlayersCache.get(mGroups == 1 ? 0 : pager_position - 1).get(list_position).score = mScoreSaveEntry.score + "";
                        mPlayersCache.get(mGroups != 1 ? pager_position - 1 : 0).get(list_position).topar = result.topar;
                    }
                    // Advances even when the result was not a success, so one row does not halt
                    // the rest; that row stays in the table for a later broadcast.
                    k++;
                    exce();
                }

                @Override
                protected void onError(Part part, Throwable error) {
                    // On a failed request the row is kept and the chain moves to the next one.
                    k++;
                    exce();
                }
            });
        }

        // 删除成绩
        private void clearScore(final int pager_position, final int list_position) {
            final Object[] whereArgs = new Object[]{pager_position, list_position};
            mClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {
                @Override
                protected void onComplete(ScoreSaveOrClearVo result) {
                    if (result.result == null || result.result.intValue() != 0) {//成功
                        mScoreErrorBackupForHoleScoreDao.del("pager_position = ? and list_position = ?", whereArgs);
                        saveFlag = true;
                        // A cleared score is cached as an empty string, while topar is still taken
                        // from the reply.
                        mPlayersCache.get(mGroups == 1 ? 0 : pager_position - 1).get(list_position).score = "";
                        mPlayersCache.get(mGroups != 1 ? pager_position - 1 : 0).get(list_position).topar = result.topar;
                    }
                    k++;
                    exce();
                }

                @Override
                protected void onError(Part part, Throwable error) {
                    // The chain continues past a failed delete, and that row is retried on a later
                    // broadcast.
                    k++;
                    exce();
                }
            });
        }
    }
}
