/*
 * Retries group-score submissions that failed earlier and were backed up to SQLite, one table slot
 * at a time. On each time-changed broadcast, onReceive loads the backup rows stored for the page
 * and list position this receiver was built with. If no earlier save or clear request is still
 * running, it starts SubmitBackupScoreTask on the first row. That task sends either a score save
 * or a score delete to the match server. A reply whose result is null or nonzero removes the
 * slot's backup rows and posts the outcome to the static mHandler so the screen can update.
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
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * description:组成绩提交失败的重新提交并更新界面
 */
@SuppressLint("SimpleDateFormat")
public class DataChangeReceiverForGroupScoreOfScore extends BroadcastReceiver {

    /**
     * Backup rows read on the last broadcast; only the first one is sent per run, and any others
     * wait for later broadcasts.
     */
    private List<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScores;
    private SQLiteDao<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScoreDao;

    public static Handler mHandler;
    /**
     * Page and row slot this receiver watches; both values are bound into every query on the
     * backup table.
     */
    private int pager_position;
    private int list_position;
    /**
     * Latest save and clear requests; onReceive checks them so it does not start a new retry while
     * one is still in flight.
     */
    private Http<ScoreSaveEntry> mSaveHttp;
    private ScoreSaveEntry mScoreSaveEntry;
    private Http<ScoreClearEntry> mClearHttp;
    private ScoreClearEntry mScoreClearEntry;

    public DataChangeReceiverForGroupScoreOfScore(int pager_position, int list_position) {
        super();
        this.pager_position = pager_position;
        this.list_position = list_position;
        mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the time-changed action defined in Common triggers a retry; any other intent is
        // ignored.
        if (null != intent && Common.TIME_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i("zhaofei", "1秒钟重新保存成绩_DataChangeReceiverForGroupScoreOfScore" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
            Object[] whereArgs = new Object[]{pager_position, list_position};
            mScoreErrorBackupForGroupScores = new ArrayList<ScoreErrorBackupForGroupScore>();
            if (null == mScoreErrorBackupForGroupScoreDao) {
                mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
            }
            // Selects only the rows saved for this receiver's slot; for example, pager_position 2
            // and list_position 0 bind whereArgs {2, 0}.
            mScoreErrorBackupForGroupScores = mScoreErrorBackupForGroupScoreDao
                    .get("pager_position = ? and list_position = ?", whereArgs);
            if (null != mScoreErrorBackupForGroupScores && mScoreErrorBackupForGroupScores.size() > 0) {
                // Both requests must be null (never sent) or finished, so each receiver has at
                // most one retry outstanding.
                if (null == mSaveHttp || mSaveHttp.isFinished()) {
                    if (null == mClearHttp || mClearHttp.isFinished()) {
                        new SubmitBackupScoreTask(mScoreErrorBackupForGroupScores).execute();
                    }
                }
            }
        }
    }

    /**
     * Sends one backup row to the server; its list must be non-empty, which onReceive checks
     * before creating it.
     */
    private class SubmitBackupScoreTask extends AsyncTask<Void, Void, Void> {

        private ScoreErrorBackupForGroupScore vo;

        public SubmitBackupScoreTask(List<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScores) {
            this.vo = mScoreErrorBackupForGroupScores.get(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            exce();
            return null;
        }

        private void exce() {
            // flag 1 marks a failed save and flag 2 a failed delete; with any other flag nothing
            // is sent and the row stays in the table.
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
        }

        // 提交成绩
        private void saveScore(final int pager_position, final int list_position) {
            // These positions come from the row itself and match this receiver's slot, so the
            // delete removes every backup row at that slot, not just the one sent.
            final Object[] whereArgs = new Object[]{pager_position, list_position};
            mSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {
                @Override
                protected void onComplete(ScoreSaveOrClearVo result) {
                    // Success here means a null or nonzero result; otherwise the row is kept and
                    // retried on a later broadcast.
                    if (result.result == null || result.result != 0) { //成功
                        mScoreErrorBackupForGroupScoreDao.del("pager_position = ? and list_position = ?", whereArgs);
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle b = new Bundle();
                        // Message 1 carries the saved score, which must parse as an int at this
                        // point, plus the server's topar.
                        b.putInt("score", Integer.parseInt(mScoreSaveEntry.score));
                        b.putString("topar", result.topar);
                        msg.obj = b;
                        mHandler.sendMessage(msg);
                    }
                }

                // A failed request deletes nothing, so the next broadcast sends the same row
                // again.
                @Override
                protected void onError(Part part, Throwable error) {
                }
            });
        }

        // 删除成绩
        private void clearScore(final int pager_position, final int list_position) {
            final Object[] whereArgs = new Object[]{pager_position, list_position};
            mClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {
                @Override
                protected void onComplete(ScoreSaveOrClearVo result) {
                    // Uses the same success rule as saving; message 2 carries only topar because
                    // the score was removed.
                    if (result.result == null || result.result.intValue() != 0) {//成功
                        mScoreErrorBackupForGroupScoreDao.del("pager_position = ? and list_position = ?", whereArgs);

                        Message msg = new Message();
                        msg.what = 2;
                        Bundle b = new Bundle();
                        b.putString("topar", result.topar);
                        msg.obj = b;
                        mHandler.sendMessage(msg);
                    }
                }

                @Override
                protected void onError(Part part, Throwable error) {
                }
            });
        }
    }
}
