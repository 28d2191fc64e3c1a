/*
 * Shows a splash screen while two independent jobs run, then opens LoginAct once both are done.
 * One job refreshes match details from the server when the saved preferences point at a stored
 * match code. The other is a background task that seeds a default match code, prepares tables and
 * steps through three progress messages. Each job ends in complete(): its first call only sets a
 * flag, and its second starts the login screen.
 */
package cn.elrirel.wifigolfscorer.act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.InitEntry;
import cn.elrirel.wifigolfscorer.json.InitVo;
import cn.elrirel.wifigolfscorer.storage.Group;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.Preference;

import com.sydazo.broid.Broid;
import com.sydazo.broid.Log;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.TimeUnit;

public class SplashAct extends BaseAct {

	private Preference mPreference;
	private InitEntry mEntry;
	private Http<InitEntry> mHttp;
	private TextView mVerison;
	private volatile boolean firstCompleted = false;
	private MatchCode matchCode;
	private SQLiteDao<MatchCode> mMatchCodeDao;
	private PreferencesDao<Preference> mPreferencesDao;
	TextView mTextView;
	private SplashTask mSplashTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		MobclickAgent.updateOnlineConfig(this);
		mTextView = (TextView) findViewById(R.id.text);
		mVerison = (TextView) findViewById(R.id.version);
		mVerison.setText(new StringBuilder().append(getResources().getString(R.string.ver)).append(getApp().getVersionName()).toString());
		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mMatchCodeDao = Broid.getSQLiteDao(MatchCode.class);
		mPreference = mPreferencesDao.get();
		// A matchCodeId of zero or below, as deleteId leaves it, skips the server check.
		// complete() then runs before the task starts, so only the task's finish remains.
		if (mPreference.matchCodeId > 0) {
			matchCode = mMatchCodeDao.getByKey(mPreference.matchCodeId);
			if (matchCode != null) {
				http();
			} else {
				complete();
			}
		} else {
			complete();
		}
		mSplashTask = new SplashTask();
		mSplashTask.execute();
	}

	private void http() {
		mEntry = new InitEntry();
		// url carries the complete address: the stored host followed by a fixed path.
		mEntry.url = "http://" + matchCode.url + "/pdainter_v201801/init.php";
		mEntry.match_code = matchCode.code;
		mHttp = Broid.http(mEntry, new HttpCallback<InitVo>() {

			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				// Any failure clears the saved id, so the next launch skips the check, and still
				// counts as this job's completion.
				deleteId();
				complete();
			}

			@Override
			protected void onComplete(InitVo result) {
				// A nonzero error code is handled like a failed request; only error 0 copies the
				// match details into preferences.
				if (result.error != 0) {// 错误
					deleteId();
				} else {// 正常成功
					mPreference.matchName = result.matchname;
					mPreference.matchEndDate = result.matchenddate;
					mPreference.matchScoreMode = result.matchscoremode;
					mPreference.matchStartDate = result.matchstartdate;
					mPreference.matchType = result.matchtype;
					mPreference.pdaMode = result.pdamode;
					mPreference.roundId = result.roundid;
					mPreferencesDao.save(mPreference);
				}
				complete();
			}
		});
	}

	private void complete() {
		// Opening login takes two calls, one from the network path or its skip and one from the
		// task's onPostExecute. volatile makes the first call's write visible to the thread making
		// the second.
		if (firstCompleted) {
			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		} else {
			firstCompleted = true;
		}
	}

	private void deleteId() {
		mPreference.matchCodeId = -1;
		mPreferencesDao.save(mPreference);
	}

	@Override
	public void onBackPressed() {
		if (mHttp != null) {
			mHttp.cancel();
		}
		if (mSplashTask != null) {
			// cancel(false) does not interrupt the sleeps, but a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so the task never reaches complete().
			mSplashTask.cancel(false);
		}
		super.onBackPressed();
	}
	
	
	class SplashTask extends AsyncTask<Void, String, Void> {
		@Override
		protected void onProgressUpdate(String... values) {
			mTextView.setText(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 初始化数据库
			publishProgress(getResources().getString(R.string.init_app_1));
			// Inserts one preset record only when the match code table is empty, so later launches
			// keep whatever codes are stored.
			if (EmptyUtils.isEmpty(mMatchCodeDao.get())) {
				// 预设
				MatchCode c = new MatchCode();
				c.url = "scorer-host.example";
				c.code = "001";
				mMatchCodeDao.save(c);
			}
			// 初始化表
			Broid.getSQLiteDao(Hole.class);
			Broid.getSQLiteDao(Group.class);
			Broid.getSQLiteDao(Player.class);
			Log.i(Utils.getDeviceInfo(SplashAct.this));
			try {
				// The three sleeps add up to at least 700 + 1000 + 1000 = 2700 ms of splash time;
				// an interruption just moves on to the next step.
				TimeUnit.MILLISECONDS.sleep(700);
			} catch (InterruptedException e) {
				
			}
			publishProgress(getResources().getString(R.string.init_app_2));
			try {
				TimeUnit.MILLISECONDS.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			publishProgress(getResources().getString(R.string.init_app_3));
			try {
				TimeUnit.MILLISECONDS.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			complete();
		}
	}
}
