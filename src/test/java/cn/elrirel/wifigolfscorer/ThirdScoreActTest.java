package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.act.IndefiniteHolesScoreRecordAct;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.RankAct;
import cn.elrirel.wifigolfscorer.act.RecordMoreAct;
import cn.elrirel.wifigolfscorer.act.SelectGroupAct;
import cn.elrirel.wifigolfscorer.act.ThirdScoreAct;
import cn.elrirel.wifigolfscorer.act.ThirdScoreRecordAct;
import cn.elrirel.wifigolfscorer.service.TimeService;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;
import cn.elrirel.wifigolfscorer.widget.BottomConfirmWidget;
import cn.elrirel.wifigolfscorer.widget.BottomMenuWidget;
import cn.elrirel.wifigolfscorer.widget.TopMenuWidget;

import com.ixvelin.golf.R;
import com.sydazo.broid.Broid;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.ScoringServer;

/** Issue 8: channel scoring (pda mode 3), c1/111 of TC3003 scoring holes 1, 2, 3 (pars 4, 3, 5). */
public class ThirdScoreActTest extends ScorerTestCase {

	private static boolean sDown;
	private Intent mRecordIntent;

	@After
	public void restartServer() throws Exception {
		if (sDown) {
			up();
		}
	}

	// ---- helpers ----

	/** Logs c1 in; returns once LoginAct has started ThirdScoreAct (UpdateAct, also started, is passed over). */
	private static LoginAct login() {
		final LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, "TC3003", "c1", "111");
		waitFor("ThirdScoreAct", new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = shadowOf(login).peekNextStartedActivity()) != null
						&& !ThirdScoreAct.class.getName().equals(i.getComponent().getClassName())) {
					shadowOf(login).getNextStartedActivity();
				}
				return i != null;
			}
		});
		return login;
	}

	private static ThirdScoreAct loaded(final ThirdScoreAct act) {
		waitFor("scores", new Callable<Boolean>() {
			public Boolean call() {
				return act.findViewById(R.id.function_btn).getVisibility() == View.VISIBLE;
			}
		});
		return act;
	}

	private static ThirdScoreAct scores() {
		return loaded(next(login(), ThirdScoreAct.class));
	}

	/** The page on screen, once the pager has finished scrolling (Robolectric draws no frames). */
	private static ListView page(Activity act) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.player_info);
		for (int k = 0; k < 60; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
		for (int c = 0; c < pager.getChildCount(); c++) {
			if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
				return (ListView) pager.getChildAt(c);
			}
		}
		throw new AssertionError("no page on screen");
	}

	/** "name|scores|to-par", "!" added while a failed save of the row is kept. */
	private static String row(Activity act, int r) {
		ListView list = page(act);
		View v = list.getAdapter().getView(r, null, list);
		return text(v, R.id.name) + "|" + text(v, R.id.current_score) + "|" + text(v, R.id.total_score)
				+ (((TextView) v.findViewById(R.id.current_score)).getError() == null ? "" : "!");
	}

	private static String group(Activity act) {
		return text(act.getWindow().getDecorView(), R.id.group) + ":" + row(act, 0);
	}

	private IndefiniteHolesScoreRecordAct record(ThirdScoreAct act, int r) {
		ListView list = page(act);
		list.getAdapter().getView(r, null, list).findViewById(R.id.score_content).performClick();
		mRecordIntent = shadowOf(act).peekNextStartedActivity();
		IndefiniteHolesScoreRecordAct rec = next(act, IndefiniteHolesScoreRecordAct.class);
		shadowOf(Looper.getMainLooper()).idle();// the keypad is made on the first pre-draw
		return rec;
	}

	private void back(ThirdScoreAct act, Activity rec) {
		rec.findViewById(R.id.back_btn).performClick();
		shadowOf(act).receiveResult(mRecordIntent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
	}

	/** Opens the widget that from started, taps the button, hands the result back. */
	private static void reply(Activity from, Class<? extends Activity> widget, int button) {
		Intent i = shadowOf(from).peekNextStartedActivity();
		Activity w = next(from, widget);
		w.findViewById(button).performClick();
		shadowOf(from).receiveResult(i, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
	}

	private static void key(Activity rec, int id) {
		rec.findViewById(id).performClick();
	}

	/** Waits for the toast of a save/clear and returns it. */
	private static String done() {
		waitFor("toast", new Callable<Boolean>() {
			public Boolean call() {
				return toast() != null;
			}
		});
		String t = toast();
		ShadowToast.reset();
		return t;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String cells(Activity rec) {
		return text(rec.getWindow().getDecorView(), 111) + "," + text(rec.getWindow().getDecorView(), 222) + ","
				+ text(rec.getWindow().getDecorView(), 333);
	}

	private static String post(String php, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/pdainter_v201801/"
				+ php).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("match_id=TC3003&round_id=3301&" + params).getBytes("UTF-8"));
		out.close();
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static void seed(int player, int hole, int score) throws Exception {
		post("scoresave.php", "cuser=c1&player_id=" + player + "&hole_id=" + hole + "&score=" + score);
	}

	/** The server's scores of a hole, as "player=score ...". */
	private static String hole(int hole) throws Exception {
		return post("getoneholescoremul_new.php", "hole_id=" + hole)
				.replaceAll("\\{[^}]*\"player_id\":\"(\\d+)\"[^}]*\"score\":\"(\\d+)\"[^}]*\\}", "$1=$2")
				.replaceAll("[\\[\\]]", "").replace(',', ' ');
	}

	private static void down() {
		server.stop();
		sDown = true;
	}

	private static void up() throws Exception {
		server = ScoringServer.start("stubs/server/matches.json", server.port());
		sDown = false;
	}

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static int backups() {
		return Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class).get().size();
	}

	private static int failures() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Broid")) {
			n += item.type == Log.WARN ? 1 : 0;
		}
		return n;
	}

	private static boolean requesting() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("broid-http".equals(t.getName()) && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until no request is under way (and the callbacks of all have run). */
	private static void settle() {
		waitFor("requests", new Callable<Boolean>() {
			public Boolean call() {
				if (requesting()) {
					return false;
				}
				shadowOf(Looper.getMainLooper()).idle();
				return !requesting();
			}
		});
	}

	/** Lets TimeService tick (resends still under way skip a tick) until no failed save is kept and all ended. */
	private static void resent() {
		waitFor("resent", new Callable<Boolean>() {
			public Boolean call() {
				tick();
				return backups() == 0;
			}
		});
		settle();
	}

	private static void startTimeService() {
		Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
	}

	// ---- one test a job ----

	@Test
	public void showsChannelHolesParsAndAPagePerGroup() throws Exception {
		seed(3001, 1, 5);
		seed(3001, 3, 4);
		seed(3002, 2, 99);
		seed(3004, 1, 3);
		ThirdScoreAct act = scores();
		View root = act.getWindow().getDecorView();
		assertEquals("1/2/3", text(root, R.id.hole));
		assertEquals("4/3/5", text(root, R.id.par));
		assertEquals("1", text(root, R.id.group));
		assertEquals("林峰|5, ,4|E", row(act, 0));
		assertEquals("何平| ,-, |-", row(act, 1));
		assertEquals("高翔| , , |-", row(act, 2));
		act.findViewById(R.id.right_btn).performClick();
		assertEquals("2:罗娟|3, , |-1", group(act));
	}

	@Test
	public void retryPanelLoadsTheScoresAgain() throws Exception {
		LoginAct login = login();
		down();
		final ThirdScoreAct act = next(login, ThirdScoreAct.class);
		final ViewFlipper load = (ViewFlipper) act.findViewById(R.id.load_content);
		waitFor("retry panel", new Callable<Boolean>() {
			public Boolean call() {
				return load.getDisplayedChild() == 1;
			}
		});
		up();
		seed(3002, 3, 6);
		act.findViewById(R.id.reget).performClick();
		loaded(act);
		assertEquals("何平| , ,6|1", row(act, 1));
	}

	@Test
	public void groupsByArrowsSwipesAndSelectGroupAct() {
		ThirdScoreAct act = scores();
		act.findViewById(R.id.right_btn).performClick();
		assertEquals("2:罗娟| , , |-", group(act));
		act.findViewById(R.id.right_btn).performClick();// past the last group: the first again
		assertEquals("1:林峰| , , |-", group(act));
		act.findViewById(R.id.left_btn).performClick();
		assertEquals("2:罗娟| , , |-", group(act));
		ViewPager pager = (ViewPager) act.findViewById(R.id.player_info);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
		for (int k = 1; k <= 10; k++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 300 - k * 25, 50, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("1:林峰| , , |-", group(act));
		act.findViewById(R.id.right_btn).performClick();
		act.findViewById(R.id.group_content).performClick();
		Intent i = shadowOf(act).peekNextStartedActivity();
		assertEquals("[1  林峰 何平 高翔, 2  罗娟 梁宇 宋佳]", i.getStringArrayListExtra("group").toString());
		SelectGroupAct select = next(act, SelectGroupAct.class);
		ListView list = (ListView) select.findViewById(R.id.listview);
		list.performItemClick(null, 0, 0);
		shadowOf(act).receiveResult(i, shadowOf(select).getResultCode(), null);
		assertEquals("1:林峰| , , |-", group(act));
	}

	@Test
	public void keySavesTheSelectedHoleMovesOnAndBackReturnsTheRow() throws Exception {
		seed(3001, 1, 5);
		seed(3001, 3, 4);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0);
		assertEquals("林峰", text(rec.getWindow().getDecorView(), R.id.name));
		assertEquals("5, ,4", cells(rec));
		assertFalse(rec.findViewById(5).isEnabled());// hole 1's score
		key(rec, 4);
		assertEquals(string(R.string.save_score_success), done());
		assertEquals("4, ,4", cells(rec));
		assertTrue(rec.findViewById(5).isEnabled());// hole 2 is selected now
		assertEquals("3001=4", hole(1));
		back(act, rec);
		assertEquals("林峰|4, ,4|-1", row(act, 0));
	}

	@Test
	public void holeInOneAndFarFromParAskFirst() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 1);
		key(rec, 1);
		assertEquals(BottomMenuWidget.class.getName(), shadowOf(rec).peekNextStartedActivity().getComponent().getClassName());
		reply(rec, BottomMenuWidget.class, R.id.button_complete);
		assertEquals(string(R.string.save_score_success), done());
		key(rec, 6);// hole 2, par 3
		assertEquals(BottomConfirmWidget.class.getName(), shadowOf(rec).peekNextStartedActivity().getComponent().getClassName());
		reply(rec, BottomConfirmWidget.class, R.id.button_ok);
		assertEquals(string(R.string.save_score_success), done());
		assertEquals("1,6, ", cells(rec));
		assertEquals("3002=1", hole(1));
		assertEquals("3002=6", hole(2));
	}

	@Test
	public void otherScoreThroughRecordMoreActOnTheLastHole() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 2);
		rec.findViewById(3333).performClick();// hole 3
		key(rec, 13);
		Intent i = shadowOf(rec).peekNextStartedActivity();
		assertEquals("3", i.getStringExtra("flag"));
		assertEquals("3", i.getStringExtra("hole id"));
		final RecordMoreAct more = next(rec, RecordMoreAct.class);
		type(more, R.id.score_ed, "15");
		more.findViewById(R.id.sure).performClick();
		waitFor("saved", new Callable<Boolean>() {
			public Boolean call() {
				return more.isFinishing();
			}
		});
		shadowOf(rec).receiveResult(i, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		assertTrue(rec.isFinishing());// the last hole: back to the scores
		shadowOf(act).receiveResult(mRecordIntent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertEquals("高翔| , ,15|10", row(act, 2));
		assertEquals("3003=15", hole(3));
	}

	@Test
	public void clearAndIgnoreInBds() throws Exception {
		seed(3001, 1, 5);
		seed(3001, 2, 3);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0);
		key(rec, 14);
		reply(rec, BottomMenuWidget.class, R.id.button_complete);
		assertEquals(string(R.string.clear_score_success), done());
		key(rec, 15);// hole 2
		reply(rec, BottomMenuWidget.class, R.id.button_complete);
		assertEquals(string(R.string.save_score_success), done());
		assertFalse(rec.findViewById(14).isEnabled());// hole 3 has no score to clear
		assertEquals("", hole(1));
		assertEquals("3001=99", hole(2));
		back(act, rec);
		assertEquals("林峰| ,-, |-", row(act, 0));
	}

	@Test
	public void failedSaveIsKeptShownAndResentOnTicks() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0);
		startTimeService();
		down();
		key(rec, 4);
		assertEquals(string(R.string.error_network), done());
		assertEquals(1, backups());
		assertNotNull(((TextView) rec.findViewById(111)).getError());
		back(act, rec);
		assertEquals("林峰|4, , |-!", row(act, 0));
		up();
		resent();
		assertEquals("3001=4", hole(1));
		assertEquals("林峰|4, , |E", row(act, 0));
	}

	@Test
	public void topMenuRefreshRankAndBackExits() throws Exception {
		ThirdScoreAct act = scores();
		final ThirdScoreAct a = act;
		seed(3002, 2, 2);
		act.findViewById(R.id.function_btn).performClick();
		reply(act, TopMenuWidget.class, R.id.refresh);
		waitFor("refreshed", new Callable<Boolean>() {
			public Boolean call() {
				return row(a, 1).equals("何平| ,2, |-1");
			}
		});
		act.findViewById(R.id.right_btn).performClick();
		assertEquals("2:罗娟| , , |-", group(act));
		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		reply(act, TopMenuWidget.class, R.id.look);
		Intent rank = shadowOf(act).getNextStartedActivity();
		assertEquals(RankAct.class.getName(), rank.getComponent().getClassName());
		assertEquals("302", rank.getStringExtra("group id"));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reply(act, BottomMenuWidget.class, R.id.button_complete);
		assertTrue(act.isFinishing());
	}

	@Test
	public void thirdScoreRecordActSavesClearsAndIgnoresItsThreeHoles() throws Exception {
		seed(3003, 1, 5);
		seed(3003, 2, 3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdScoreRecordAct.class);
		assertNotNull(intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0));
		intent.putExtra(ThirdScoreRecordAct.BDS, true);
		intent.putExtra(ThirdScoreRecordAct.MATCHCODE_URL, Common.DOMAIN_FIRST);
		intent.putExtra(ThirdScoreRecordAct.MATCH_ID, "TC3003");
		intent.putExtra(ThirdScoreRecordAct.ROUND_ID, "3301");
		intent.putExtra(ThirdScoreRecordAct.CUSER_ID, "c1");
		intent.putExtra(ThirdScoreRecordAct.PLAYER_ID, "3003");
		intent.putExtra(ThirdScoreRecordAct.PLAYER_NAME, "高翔");
		String[] sides = { "left", "center", "right" };
		for (int h = 0; h < 3; h++) {
			intent.putExtra(sides[h] + " hole id", String.valueOf(h + 1));
			intent.putExtra(sides[h] + " par", new String[] { "4", "3", "5" }[h]);
			intent.putExtra(sides[h] + " score", new String[] { "5", "3", "" }[h]);
		}
		ThirdScoreRecordAct rec = Robolectric.buildActivity(ThirdScoreRecordAct.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = rec.getWindow().getDecorView();
		assertEquals("高翔 5 3 ", text(root, R.id.name) + " " + text(root, R.id.leftScore) + " "
				+ text(root, R.id.centreScore) + " " + text(root, R.id.rightScore));
		key(rec, 14);// clear the left hole
		reply(rec, BottomMenuWidget.class, R.id.button_complete);
		assertEquals(string(R.string.clear_score_success), done());
		key(rec, 15);// ignore the centre hole
		reply(rec, BottomMenuWidget.class, R.id.button_complete);
		assertEquals(string(R.string.save_score_success), done());
		key(rec, 5);// save the right hole: the last one, back to the caller
		assertEquals(string(R.string.save_score_success), done());
		assertEquals("|-|5", text(root, R.id.leftScore) + "|" + text(root, R.id.centreScore) + "|"
				+ text(root, R.id.rightScore));
		assertTrue(rec.isFinishing());
		Intent result = shadowOf(rec).getResultIntent();
		assertEquals(0, shadowOf(rec).getResultCode());
		assertEquals("/99/5/0", result.getStringExtra("left score") + "/" + result.getStringExtra("center score")
				+ "/" + result.getStringExtra("right score") + "/" + result.getStringExtra("topar"));
		assertEquals(" 3003=99 3003=5", hole(1) + " " + hole(2) + " " + hole(3));
	}

	// ---- faults in the branches those jobs rest on ----

	/** DataChangeReceiverForIndefiniteHolesScoreOfScore kept saveFlag set once a resend had worked, so a later
	 * failed resend handed the record screen that old to-par. */
	@Test
	public void aFailedResendAfterAGoodOneKeepsTheLastToPar() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0);
		startTimeService();
		down();
		key(rec, 4);// hole 1 fails
		done();
		up();
		resent();
		key(rec, 4);// hole 2 saved: to-par 1
		assertEquals(string(R.string.save_score_success), done());
		down();
		rec.findViewById(2222).performClick();
		key(rec, 5);// hole 2 again fails
		done();
		final int failures = failures();
		tick();// both receivers try and fail
		waitFor("failed resends", new Callable<Boolean>() {
			public Boolean call() {
				return failures() >= failures + 2;
			}
		});
		settle();
		rec.findViewById(R.id.back_btn).performClick();
		assertEquals("1", shadowOf(rec).getResultIntent().getStringExtra("topar"));
	}

	/** A failed "other" (RecordMoreAct, flag 3) and a failed clear are kept under their holes and resent. */
	@Test
	public void failedOtherAndFailedClearAreResent() throws Exception {
		seed(3001, 2, 3);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0);
		startTimeService();
		down();
		key(rec, 13);
		Intent i = shadowOf(rec).peekNextStartedActivity();
		final RecordMoreAct more = next(rec, RecordMoreAct.class);
		type(more, R.id.score_ed, "15");
		more.findViewById(R.id.sure).performClick();
		waitFor("failed", new Callable<Boolean>() {
			public Boolean call() {
				return more.isFinishing();
			}
		});
		assertEquals(string(R.string.error_network), done());
		shadowOf(rec).receiveResult(i, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		key(rec, 14);// clear hole 2
		reply(rec, BottomMenuWidget.class, R.id.button_complete);
		assertEquals(string(R.string.error_network), done());
		assertEquals(2, backups());
		back(act, rec);
		assertEquals("林峰|15, , |-!", row(act, 0));
		up();
		seed(3001, 2, 3);
		resent();
		assertEquals("3001=15 ", hole(1) + " " + hole(2));
		assertEquals("林峰|15, , |11", row(act, 0));
	}

	/** Far from par is 3 over or 2 under; a cancelled confirmation saves nothing and stays on the hole. */
	@Test
	public void farFromParBoundsAndCancelledConfirmations() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0);
		key(rec, 7);// par 4: 3 over
		reply(rec, BottomConfirmWidget.class, R.id.button_cancel);
		key(rec, 2);// 2 under
		reply(rec, BottomConfirmWidget.class, R.id.button_cancel);
		key(rec, 1);
		reply(rec, BottomMenuWidget.class, R.id.button_cancel);
		assertNull(shadowOf(rec).peekNextStartedActivity());
		assertEquals(" , , ", cells(rec));
		key(rec, 6);// 2 over: saved at once
		assertEquals(string(R.string.save_score_success), done());
		key(rec, 2);// par 3: 1 under
		assertEquals(string(R.string.save_score_success), done());
		assertNull(shadowOf(rec).peekNextStartedActivity());
		assertEquals("6,2, ", cells(rec));
		assertEquals("3001=6", hole(1));
		assertEquals("3001=2", hole(2));
	}
}
