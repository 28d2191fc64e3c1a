package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.act.HoleScoreAct;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.RecordAct;
import cn.elrirel.wifigolfscorer.act.RecordMoreAct;
import cn.elrirel.wifigolfscorer.act.SelectGroupAct;
import cn.elrirel.wifigolfscorer.service.TimeService;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;

import com.alibaba.fastjson.JSON;
import com.ixvelin.golf.R;
import com.sydazo.broid.Broid;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ScoringServer;

public class HoleScoreActTest extends ScorerTestCase {

	private final Map<Activity, ActivityController<?>> mControllers = new HashMap<Activity, ActivityController<?>>();
	private final Map<Activity, Intent> mIntents = new HashMap<Activity, Intent>();
	private int mDownPort;

	@After
	public void serverBackUp() throws IOException {
		up();
	}

	// ---- the jobs ----

	@Test
	public void scoresPerGroupPageWithToPar() throws Exception {
		save("2001", "1", 3);
		save("2002", "1", 4);
		save("2004", "1", 7);
		save("2005", "3", 6);
		HoleScoreAct act = open();
		View root = act.getWindow().getDecorView();
		assertEquals("1 4 1", text(root, R.id.hole) + " " + text(root, R.id.par) + " " + text(root, R.id.group));
		assertEquals("业余赛  计分方式：比洞赛", text(root, R.id.note));
		assertEquals("周杰 3 -1,吴昊 4 E,徐磊  -,  ", rows(act, 1));
		assertEquals("孙丽 7 3,马超  1,朱琳  -,  ", rows(act, 2));
	}

	@Test
	public void retryPanelLoadsTheScoresAgain() throws Exception {
		HoleScoreAct act = open(true);
		ViewFlipper load = (ViewFlipper) act.findViewById(R.id.load_content);
		assertEquals(1, load.getDisplayedChild());
		up();
		act.findViewById(R.id.reget).performClick();
		loaded(act);
		assertEquals("周杰  -,吴昊  -,徐磊  -,  ", rows(act, 1));
	}

	@Test
	public void groupsWrapRoundAndAreChosenFromTheList() {
		HoleScoreAct act = open();
		act.findViewById(R.id.right_btn).performClick();
		settle(act);
		assertEquals("2 2", group(act));
		act.findViewById(R.id.right_btn).performClick();
		settle(act);
		assertEquals("1 1", group(act));
		swipe(act, 200);
		assertEquals("2 2", group(act));
		act.findViewById(R.id.group_content).performClick();
		SelectGroupAct select = start(act, SelectGroupAct.class);
		select.onBackPressed();
		back(act, select);
		assertEquals("2 2", group(act));
		act.findViewById(R.id.group_content).performClick();
		select = start(act, SelectGroupAct.class);
		ListView list = (ListView) select.findViewById(R.id.listview);
		assertEquals("1      周杰     吴昊     徐磊", text(list.getChildAt(0), R.id.group));
		assertEquals("2      孙丽     马超     朱琳", text(list.getChildAt(1), R.id.group));
		assertFalse(list.getChildAt(1).isEnabled());
		shadowOf(list).performItemClick(0);
		back(act, select);
		assertEquals("1 1", group(act));
	}

	@Test
	public void recordsInHoleMode() {
		HoleScoreAct act = open();
		RecordAct record = record(act, 1, 0);
		Intent intent = mIntents.get(record);
		assertEquals(2, intent.getIntExtra(RecordAct.GROUP_HOLE_FLAG, 0));
		assertEquals("1 4 2001", intent.getStringExtra(RecordAct.HOLE_ID) + " " + intent.getIntExtra(RecordAct.PAR, 0) + " "
				+ intent.getStringExtra(RecordAct.PLAYER_ID));
		key(act, record, 4, false);
		record = record(act, 1, 1);
		key(act, record, 15, true);
		assertEquals("周杰 4 E,吴昊 - -,徐磊  -,  ", rows(act, 1));
		record = record(act, 1, 0);
		key(act, record, 14, true);
		assertEquals("周杰  -,吴昊 - -,徐磊  -,  ", rows(act, 1));
	}

	@Test
	public void failedSaveAndClearAreKeptAndResentOnATick() throws Exception {
		save("2003", "1", 5);
		HoleScoreAct act = open();
		down();
		key(act, record(act, 1, 0), 5, false);
		assertEquals(str(act, R.string.error_network), toast());
		key(act, record(act, 1, 2), 14, true);
		assertEquals("周杰 5! -,吴昊  -,徐磊  ! 1,  ", rows(act, 1));
		assertEquals("1 0 5 1,1 2 null 2", backups());
		up();
		tick();
		waitFor("resend", noBackups());
		assertEquals("周杰 5 1,吴昊  -,徐磊  -,  ", rows(act, 1));
	}

	@Test
	public void refreshReloadsGroupsAndScores() throws Exception {
		HoleScoreAct act = open();
		save("2001", "1", 3);
		send("player_nogroup_add.php?match_id=HS2002&group_id=201&player_nid=2007&player_oid=2003");
		refresh(act);
		assertEquals("周杰 3 -1,吴昊  -,胡军  -,  ", rows(act, 1));
	}

	@Test
	public void menuAndBackAsOnTheGroupScreen() {
		HoleScoreAct act = open();
		act.findViewById(R.id.right_btn).performClick();
		settle(act);
		act.findViewById(R.id.function_btn).performClick();
		menu(act, 64);
		assertEquals("2-孙丽,马超,朱琳", shadowOf(act).getNextStartedActivity().getStringExtra("group name"));
		act.findViewById(R.id.function_btn).performClick();
		menu(act, 63);
		assertEquals("202", shadowOf(act).getNextStartedActivity().getStringExtra("group id"));
		Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class).save(new ScoreErrorBackupForHoleScore());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		confirm(act, R.string.exit_app);
		assertTrue(act.isFinishing());
		assertEquals("", backups());
	}

	// ---- faults in the branches ----

	/** A failed "other" is kept for the hole; the reopened record screen marks it, resends it itself and returns it. */
	@Test
	public void recordScreenResendsItsPlayersBackup() throws Exception {
		HoleScoreAct act = open();
		down();
		RecordAct record = record(act, 1, 1);
		record.findViewById(13).performClick();
		RecordMoreAct more = start(record, RecordMoreAct.class);
		type(more, R.id.score_ed, "13");
		more.findViewById(R.id.sure).performClick();
		waitFinish(more);
		back(record, more);
		waitFinish(record);
		back(act, record);
		assertEquals("1 1 13 1", backups());
		record = record(act, 1, 1);
		assertEquals(str(act, R.string.error_have_backup) + ":13", ((TextView) record.findViewById(R.id.error)).getError().toString());
		up();
		tick();
		waitFinish(record);
		back(act, record);
		assertEquals("周杰  -,吴昊 13 9,徐磊  -,  ", rows(act, 1));
		assertEquals("", backups());
	}

	/** After a refresh, a resent score still reaches the rows shown (the receiver shares the new caches). */
	@Test
	public void resendAfterRefreshReachesTheRows() throws Exception {
		HoleScoreAct act = open();
		refresh(act);
		down();
		key(act, record(act, 1, 1), 6, false);
		up();
		tick();
		waitFor("resend", noBackups());
		assertEquals("周杰  -,吴昊 6 2,徐磊  -,  ", rows(act, 1));
	}

	// ---- helpers ----

	private HoleScoreAct open() {
		return open(false);
	}

	/** Logs in as h1 (HS2002, hole 1) and opens HoleScoreAct as the app does; the server may go down just before. */
	private HoleScoreAct open(boolean serverDown) {
		final LoginAct login = openLogin();
		login(login, "golf.test", "HS2002", "h1", "111");
		waitFor("HoleScoreAct", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		if (serverDown) {
			down();
		}
		final HoleScoreAct act = start(login, HoleScoreAct.class);
		if (serverDown) {
			waitFor("retry panel", new Callable<Boolean>() {
				public Boolean call() {
					return ((ViewFlipper) act.findViewById(R.id.load_content)).getDisplayedChild() == 1;
				}
			});
		} else {
			loaded(act);
		}
		return act;
	}

	private static void loaded(final HoleScoreAct act) {
		waitFor("scores", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewFlipper) act.findViewById(R.id.content)).getDisplayedChild() == 1;
			}
		});
	}

	/** Starts the activity that `from` started; `from` is stopped meanwhile as under a full-screen activity. */
	private <T extends Activity> T start(Activity from, Class<T> cla) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cla.getName(), intent.getComponent().getClassName());
		if (mControllers.containsKey(from)) {
			mControllers.get(from).pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cla, intent).setup();
		mControllers.put(controller.get(), controller);
		mIntents.put(controller.get(), intent);
		return controller.get();
	}

	/** `done` has finished: `caller` comes back with its result, and `done` is destroyed. */
	private void back(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		mControllers.get(done).pause();
		mControllers.get(caller).restart();
		shadowOf(caller).receiveResult(mIntents.get(done), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
		mControllers.get(caller).resume();
		mControllers.get(done).stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a player's score on a pager item. */
	private RecordAct record(HoleScoreAct act, int item, int row) {
		page(act, item).getChildAt(row).findViewById(R.id.score_content).performClick();
		RecordAct record = start(act, RecordAct.class);
		shadowOf(Looper.getMainLooper()).idle();
		return record;
	}

	/** Taps a RecordAct key (confirming the sheet it opens) and returns to HoleScoreAct when it is done. */
	private void key(HoleScoreAct act, RecordAct record, int key, boolean sheet) {
		record.findViewById(key).performClick();
		if (sheet) {
			Intent intent = shadowOf(record).getNextStartedActivity();
			shadowOf(record).receiveResult(intent, 0, new Intent().putExtra("text", intent.getStringExtra("text")));
		}
		waitFinish(record);
		back(act, record);
	}

	/** Chooses a top menu item (its result code). */
	private static void menu(Activity act, int code) {
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals("cn.elrirel.wifigolfscorer.widget.TopMenuWidget", intent.getComponent().getClassName());
		shadowOf(act).receiveResult(intent, code, null);
	}

	private static void confirm(Activity act, int text) {
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(str(act, text), intent.getStringExtra("text"));
		shadowOf(act).receiveResult(intent, 0, new Intent().putExtra("text", intent.getStringExtra("text")));
	}

	private static void refresh(HoleScoreAct act) {
		act.findViewById(R.id.function_btn).performClick();
		menu(act, 66);
		waitFor("refresh", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	private static void waitFinish(final Activity act) {
		waitFor(act.getLocalClassName() + " finished", new Callable<Boolean>() {
			public Boolean call() {
				return act.isFinishing();
			}
		});
	}

	/** Lets a page change run to its end as frames would (the wrap-round jumps when the pager comes to rest). */
	private static void settle(HoleScoreAct act) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = act.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		root.draw(canvas);
		root.draw(canvas);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipe(HoleScoreAct act, int dx) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.player_info);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 100, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 60 + dx * i / 5, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 60 + dx, 100, 0));
		settle(act);
	}

	/** The group shown and the pager item. */
	private static String group(HoleScoreAct act) {
		return text(act.getWindow().getDecorView(), R.id.group) + " "
				+ ((ViewPager) act.findViewById(R.id.player_info)).getCurrentItem();
	}

	private static ListView page(HoleScoreAct act, int item) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.player_info);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == item * pager.getWidth()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + item);
	}

	/** "name score to-par" of each row of a pager item; "!" marks a score with an error (a backup). */
	private static String rows(HoleScoreAct act, int item) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = page(act, item);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView score = (TextView) list.getChildAt(i).findViewById(R.id.current_score);
			sb.append(i == 0 ? "" : ",").append(text(list.getChildAt(i), R.id.name)).append(' ').append(score.getText())
					.append(score.getError() == null ? "" : "!").append(' ').append(text(list.getChildAt(i), R.id.total_score));
		}
		return sb.toString();
	}

	/** "pager list score flag" of each backup. */
	private static String backups() {
		StringBuilder sb = new StringBuilder();
		for (ScoreErrorBackupForHoleScore b : Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class).get()) {
			sb.append(sb.length() == 0 ? "" : ",").append(b.pager_position + " " + b.list_position + " " + b.score + " " + b.flag);
		}
		return sb.toString();
	}

	private static Callable<Boolean> noBackups() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return backups().isEmpty();
			}
		};
	}

	/** One TimeService tick. */
	private static void tick() {
		Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String str(Activity act, int id) {
		return act.getResources().getString(id);
	}

	private static void save(String player, String hole, int score) throws IOException {
		send("scoresave.php?match_id=HS2002&round_id=2201&cuser=h1&player_id=" + player + "&hole_id=" + hole + "&score=" + score);
	}

	private static void send(String php) throws IOException {
		new URL("http://golf.test/pdainter_v201801/" + php).openStream().close();
	}

	private void down() {
		mDownPort = server.port();
		server.stop();
	}

	private void up() throws IOException {
		if (mDownPort != 0) {
			server = ScoringServer.start("stubs/server/matches.json", mDownPort);
			mDownPort = 0;
		}
	}
}
