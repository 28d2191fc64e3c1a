/*
 * Exercises channel scoring under Robolectric: scorer c1 logs in to TC3003, pages through groups
 * on ThirdScoreAct, and records three holes per player on IndefiniteHolesScoreRecordAct or
 * ThirdScoreRecordAct. Scores are seeded on the server before a screen loads and read back
 * afterwards through getoneholescoremul_new.php, so each check covers both what a screen shows and
 * what the server holds. Failed saves are forced by stopping the server; they are kept in the
 * ScoreErrorBackupForIndefiniteHolesScore table, and tests that start TimeService let its ticks
 * resend them once the server is back.
 */
package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.act.IndefiniteHolesScoreRecordAct;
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

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Channel scoring (pda mode 3), c1/111 of TC3003 scoring holes 1, 2, 3 (pars 4, 3, 5). */
public class ThirdScoreActTest extends ScorerTestCase {

	// ---- helpers ----

	/** Logs c1 in and opens ThirdScoreAct once its scores are shown. */
	private ThirdScoreAct scores() {
		return scoreScreen("TC3003", "c1", "111", ThirdScoreAct.class);
	}

	/** "name|scores|to-par" of a row of the page shown (once settled), "!" added while a failed save of the row is kept. */
	private static String row(Activity act, int r) {
		// Settling first lets a pending page change or loading dialog finish, so the row is read
		// from the page that ends up shown.
		settle(act);
		// The row view is built fresh by the adapter, so its texts follow the adapter's current
		// data even where the ListView has not laid that row out.
		View v = row(page(act), r);
		return text(v, R.id.name) + "|" + text(v, R.id.current_score) + "|" + text(v, R.id.total_score)
				+ (((TextView) v.findViewById(R.id.current_score)).getError() == null ? "" : "!");
	}

	/**
	 * Joins the group number in the header with the first row, so one check tells both which group
	 * and which page is shown.
	 */
	private static String group(Activity act) {
		return text(act, R.id.group) + ":" + row(act, 0);
	}

	/** Taps the record screen's back button and hands its result to the scores. */
	private void leave(ThirdScoreAct act, Activity rec) {
		rec.findViewById(R.id.back_btn).performClick();
		// back() waits until the record screen finishes, then delivers its result code and intent
		// to the scores screen.
		back(act, rec);
	}

	private static void key(Activity rec, int id) {
		// In these tests ids 1 to 7 enter that score, 13 opens RecordMoreAct for a larger score,
		// 14 clears the hole and 15 ignores it, which the server then holds as 99.
		rec.findViewById(id).performClick();
	}

	/** Waits for the toast of a save/clear and returns it. */
	private static String done() {
		// Toasts are shown from callbacks of background requests, so the main looper is run until
		// one appears.
		waitFor("toast", new Callable<Boolean>() {
			public Boolean call() {
				return toast() != null;
			}
		});
		String t = toast();
		// Resetting drops the latest toast, so the next done() waits for a new one instead of
		// returning this text again.
		ShadowToast.reset();
		return t;
	}

	private static String cells(Activity rec) {
		// Ids 111, 222 and 333 are the score cells of the three holes, left to right; a hole
		// without a score reads as a single space.
		return text(rec, 111) + "," + text(rec, 222) + "," + text(rec, 333);
	}

	/** The server's scores of a hole, as "player=score ...". */
	private static String hole(int hole) throws Exception {
		// Turns each JSON object of the reply into player=score, taking the player_id field and a
		// later score field, then strips the array brackets and swaps the commas between entries
		// for spaces; an empty array gives an empty string. For example
		// [{"player_id":"3001",...,"score":"4"}] becomes 3001=4.
		return request("getoneholescoremul_new.php", "match_id=TC3003&round_id=3301&hole_id=" + hole)
				.replaceAll("\\{[^}]*\"player_id\":\"(\\d+)\"[^}]*\"score\":\"(\\d+)\"[^}]*\\}", "$1=$2")
				.replaceAll("[\\[\\]]", "").replace(',', ' ');
	}

	private static int backups() {
		// Each failed save or clear adds a row here; resent() waits for the count to reach zero.
		return Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class).get().size();
	}

	private static int failures() {
		// Counts warnings logged under the Broid tag, which these tests read as failed requests;
		// callers compare against a count taken earlier, since the log keeps earlier entries.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Broid")) {
			n += item.type == Log.WARN ? 1 : 0;
		}
		return n;
	}

	/** Lets TimeService tick (resends still under way skip a tick) until no failed save is kept and all ended. */
	private static void resent() {
		waitFor("resent", new Callable<Boolean>() {
			public Boolean call() {
				// tick() moves the looper on a second and always returns true, so each poll lets
				// TimeService fire once before the kept saves are counted.
				return tick() && backups() == 0;
			}
		});
		// Waiting for the http threads keeps later checks from racing a resend still in flight.
		awaitThreads("broid-http");
	}

	// ---- one test a job ----

	@Test
	public void showsChannelHolesParsAndAPagePerGroup() throws Exception {
		// Seeded before login so the first load shows them; 3002's 99 is an ignored hole and 3004
		// plays in the second group.
		seed("TC3003", 3301, 3001, 1, 5);
		seed("TC3003", 3301, 3001, 3, 4);
		seed("TC3003", 3301, 3002, 2, 99);
		seed("TC3003", 3301, 3004, 1, 3);
		ThirdScoreAct act = scores();
		View root = act.getWindow().getDecorView();
		assertEquals("1/2/3", text(root, R.id.hole));
		assertEquals("4/3/5", text(root, R.id.par));
		assertEquals("1", text(root, R.id.group));
		// 5 on par 4 and 4 on par 5 are one over and one under, so the to-par reads E.
		assertEquals("林峰|5, ,4|E", row(act, 0));
		// A row holding only an ignored hole shows '-' for that hole and for the to-par.
		assertEquals("何平| ,-, |-", row(act, 1));
		assertEquals("高翔| , , |-", row(act, 2));
		act.findViewById(R.id.right_btn).performClick();
		assertEquals("2:罗娟|3, , |-1", group(act));
	}

	@Test
	public void retryPanelLoadsTheScoresAgain() throws Exception {
		// The retry panel shows because the server was stopped before the screen loaded; the score
		// seeded after the restart appears only through reget.
		ThirdScoreAct act = retryPanel("TC3003", "c1", "111", ThirdScoreAct.class);
		serverUp();
		seed("TC3003", 3301, 3002, 3, 6);
		reget(act);
		// 6 on par 5 is one over.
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
		swipe(act, -250);
		assertEquals("1:林峰| , , |-", group(act));
		act.findViewById(R.id.right_btn).performClick();
		// Tapping the group header starts SelectGroupAct with one entry per group: its number,
		// then its players' names.
		act.findViewById(R.id.group_content).performClick();
		SelectGroupAct select = start(act, SelectGroupAct.class);
		assertEquals("[1  林峰 何平 高翔, 2  罗娟 梁宇 宋佳]", select.getIntent().getStringArrayListExtra("group").toString());
		ListView list = (ListView) select.findViewById(R.id.listview);
		// Position 0 picks the first group while the second is shown.
		list.performItemClick(null, 0, 0);
		back(act, select);
		assertEquals("1:林峰| , , |-", group(act));
	}

	@Test
	public void keySavesTheSelectedHoleMovesOnAndBackReturnsTheRow() throws Exception {
		seed("TC3003", 3301, 3001, 1, 5);
		seed("TC3003", 3301, 3001, 3, 4);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		assertEquals("林峰", text(rec, R.id.name));
		assertEquals("5, ,4", cells(rec));
		assertFalse(rec.findViewById(5).isEnabled());// hole 1's score
		// Replaces the seeded 5 on hole 1.
		key(rec, 4);
		assertEquals(str(R.string.save_score_success), done());
		assertEquals("4, ,4", cells(rec));
		assertTrue(rec.findViewById(5).isEnabled());// hole 2 is selected now
		assertEquals("3001=4", hole(1));
		leave(act, rec);
		// 4 on par 4 and 4 on par 5 give a to-par of -1.
		assertEquals("林峰|4, ,4|-1", row(act, 0));
	}

	@Test
	public void holeInOneAndFarFromParAskFirst() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 1, IndefiniteHolesScoreRecordAct.class);
		// A 1 is a hole in one, which waits for the bottom menu to be confirmed before it is
		// saved.
		key(rec, 1);
		confirm(rec);
		assertEquals(str(R.string.save_score_success), done());
		key(rec, 6);// hole 2, par 3
		// 6 on par 3 is three over, which asks through BottomConfirmWidget instead; OK saves it.
		answer(rec, BottomConfirmWidget.class, R.id.button_ok);
		assertEquals(str(R.string.save_score_success), done());
		assertEquals("1,6, ", cells(rec));
		assertEquals("3002=1", hole(1));
		assertEquals("3002=6", hole(2));
	}

	@Test
	public void otherScoreThroughRecordMoreActOnTheLastHole() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 2, IndefiniteHolesScoreRecordAct.class);
		// Ids 1111, 2222 and 3333 select the three holes' cells.
		rec.findViewById(3333).performClick();// hole 3
		key(rec, 13);
		// Key 13 starts RecordMoreAct for a score the keypad lacks, passing flag 3 and the
		// selected hole's id.
		RecordMoreAct more = start(rec, RecordMoreAct.class);
		assertEquals("3", more.getIntent().getStringExtra("flag"));
		assertEquals("3", more.getIntent().getStringExtra("hole id"));
		type(more, R.id.score_ed, "15");
		more.findViewById(R.id.sure).performClick();
		back(rec, more);
		assertTrue(rec.isFinishing());// the last hole: back to the scores
		back(act, rec);
		// 15 on par 5 is 10 over.
		assertEquals("高翔| , ,15|10", row(act, 2));
		assertEquals("3003=15", hole(3));
	}

	@Test
	public void clearAndIgnoreInBds() throws Exception {
		seed("TC3003", 3301, 3001, 1, 5);
		seed("TC3003", 3301, 3001, 2, 3);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		// Clearing hole 1 removes the seeded 5 from the server instead of storing a value.
		key(rec, 14);
		confirm(rec);
		assertEquals(str(R.string.clear_score_success), done());
		key(rec, 15);// hole 2
		confirm(rec);
		assertEquals(str(R.string.save_score_success), done());
		assertFalse(rec.findViewById(14).isEnabled());// hole 3 has no score to clear
		assertEquals("", hole(1));
		// The ignored hole is held as 99, which the row shows as '-' and leaves out of the to-par.
		assertEquals("3001=99", hole(2));
		leave(act, rec);
		assertEquals("林峰| ,-, |-", row(act, 0));
	}

	@Test
	public void failedSaveIsKeptShownAndResentOnTicks() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		// TimeService has to run for kept saves to be resent on its ticks.
		startTimeService();
		serverDown();
		// With the server stopped the save of 4 fails: a network toast, one kept backup and an
		// error mark on the hole's cell.
		key(rec, 4);
		assertEquals(str(R.string.error_network), done());
		assertEquals(1, backups());
		assertNotNull(((TextView) rec.findViewById(111)).getError());
		leave(act, rec);
		// The row shows the unsent 4 with no to-par and the '!' mark.
		assertEquals("林峰|4, , |-!", row(act, 0));
		serverUp();
		resent();
		assertEquals("3001=4", hole(1));
		// Once resent, 4 on par 4 gives E and the mark is gone.
		assertEquals("林峰|4, , |E", row(act, 0));
	}

	@Test
	public void topMenuRefreshRankAndBackExits() throws Exception {
		ThirdScoreAct act = scores();
		// Seeded after the screen loaded, so only the menu's refresh can bring it in.
		seed("TC3003", 3301, 3002, 2, 2);
		menu(act, R.id.refresh);
		// 2 on par 3 is one under.
		waitFor("refreshed", () -> row(act, 1).equals("何平| ,2, |-1"));
		act.findViewById(R.id.right_btn).performClick();
		assertEquals("2:罗娟| , , |-", group(act));
		// The hardware menu key opens the same top menu; its look item starts RankAct with the
		// shown group's id, 302 here.
		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		answer(act, TopMenuWidget.class, R.id.look);
		Intent rank = shadowOf(act).getNextStartedActivity();
		assertEquals(RankAct.class.getName(), rank.getComponent().getClassName());
		assertEquals("302", rank.getStringExtra("group id"));
		// Back asks for confirmation first; confirming it finishes the screen.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm(act);
		assertTrue(act.isFinishing());
	}

	@Test
	public void thirdScoreRecordActSavesClearsAndIgnoresItsThreeHoles() throws Exception {
		seed("TC3003", 3301, 3003, 1, 5);
		seed("TC3003", 3301, 3003, 2, 3);
		// Started without a calling screen, so the intent carries the match, round, scorer and
		// player, plus each hole's id, par and current score under left, center and right keys.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdScoreRecordAct.class);
		// Makes sure the manifest declares the activity, since nothing else here starts it.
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
		// Runs what the screen posted during setup before its texts are read.
		idle();
		View root = rec.getWindow().getDecorView();
		assertEquals("高翔 5 3 ", text(root, R.id.name) + " " + text(root, R.id.leftScore) + " "
				+ text(root, R.id.centreScore) + " " + text(root, R.id.rightScore));
		key(rec, 14);// clear the left hole
		confirm(rec);
		assertEquals(str(R.string.clear_score_success), done());
		key(rec, 15);// ignore the centre hole
		confirm(rec);
		assertEquals(str(R.string.save_score_success), done());
		key(rec, 5);// save the right hole: the last one, back to the caller
		assertEquals(str(R.string.save_score_success), done());
		assertEquals("|-|5", text(root, R.id.leftScore) + "|" + text(root, R.id.centreScore) + "|"
				+ text(root, R.id.rightScore));
		assertTrue(rec.isFinishing());
		Intent result = shadowOf(rec).getResultIntent();
		assertEquals(0, shadowOf(rec).getResultCode());
		// The result gives each side's new score: empty after the clear, 99 for the ignore and 5;
		// the to-par is 0 because only the 5 on par 5 counts.
		assertEquals("/99/5/0", result.getStringExtra("left score") + "/" + result.getStringExtra("center score")
				+ "/" + result.getStringExtra("right score") + "/" + result.getStringExtra("topar"));
		// Hole 1 was cleared, so its part is empty and the joined text starts with a space.
		assertEquals(" 3003=99 3003=5", hole(1) + " " + hole(2) + " " + hole(3));
	}

	// ---- faults in the branches those jobs rest on ----

	/** DataChangeReceiverForIndefiniteHolesScoreOfScore kept saveFlag set once a resend had worked, so a later
	 * failed resend handed the record screen that old to-par. */
	@Test
	public void aFailedResendAfterAGoodOneKeepsTheLastToPar() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		startTimeService();
		serverDown();
		key(rec, 4);// hole 1 fails
		done();
		serverUp();
		// Hole 1's kept 4 goes through here, before hole 2 is entered.
		resent();
		key(rec, 4);// hole 2 saved: to-par 1
		assertEquals(str(R.string.save_score_success), done());
		serverDown();
		// Selects hole 2 again so the next key overwrites its score.
		rec.findViewById(2222).performClick();
		key(rec, 5);// hole 2 again fails
		done();
		// Counting from here isolates the warnings of the resends the next tick starts.
		final int failures = failures();
		tick();// both receivers try and fail
		waitFor("failed resends", new Callable<Boolean>() {
			public Boolean call() {
				return failures() >= failures + 2;
			}
		});
		awaitThreads("broid-http");
		rec.findViewById(R.id.back_btn).performClick();
		// 1 is the to-par of the last good saves: 4 on par 4 and 4 on par 3.
		assertEquals("1", shadowOf(rec).getResultIntent().getStringExtra("topar"));
	}

	/** A failed "other" (RecordMoreAct, flag 3) and a failed clear are kept under their holes and resent. */
	@Test
	public void failedOtherAndFailedClearAreResent() throws Exception {
		// Gives hole 2 a score for the later clear to remove.
		seed("TC3003", 3301, 3001, 2, 3);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		startTimeService();
		serverDown();
		key(rec, 13);
		RecordMoreAct more = start(rec, RecordMoreAct.class);
		type(more, R.id.score_ed, "15");
		more.findViewById(R.id.sure).performClick();
		// The failed save's toast is awaited once RecordMoreAct has finished and before its result
		// goes back to the record screen.
		waitFinished(more);
		assertEquals(str(R.string.error_network), done());
		back(rec, more);
		key(rec, 14);// clear hole 2
		confirm(rec);
		assertEquals(str(R.string.error_network), done());
		// One kept row for the other score on hole 1 and one for the clear on hole 2.
		assertEquals(2, backups());
		leave(act, rec);
		assertEquals("林峰|15, , |-!", row(act, 0));
		serverUp();
		// The restarted server serves the data file afresh, so hole 2 is seeded again for the
		// resent clear to remove.
		seed("TC3003", 3301, 3001, 2, 3);
		resent();
		assertEquals("3001=15 ", hole(1) + " " + hole(2));
		// 15 on par 4 is 11 over.
		assertEquals("林峰|15, , |11", row(act, 0));
	}

	/** A failed clear is kept without a score; back on its hole, the record screen restarts (here after a cancelled
	 * hole-in-one) and marks the hole again. */
	@Test
	public void aKeptClearOnTheHoleShownSurvivesARestart() throws Exception {
		seed("TC3003", 3301, 3001, 1, 5);
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		// TimeService is not started here, so the failed clear stays kept for the rest of the
		// test.
		serverDown();
		key(rec, 14);
		confirm(rec);
		assertEquals(str(R.string.error_network), done());
		rec.findViewById(1111).performClick();// hole 1 again
		key(rec, 1);
		// Cancelling the hole-in-one menu brings the record screen back through a restart, which
		// must mark the hole again.
		BottomMenuWidget menu = start(rec, BottomMenuWidget.class);
		menu.findViewById(R.id.button_cancel).performClick();
		back(rec, menu);
		assertEquals(str(R.string.error_have_backup), ((TextView) rec.findViewById(111)).getError().toString());
	}

	/** Far from par is 3 over or 2 under; a cancelled confirmation saves nothing and stays on the hole. */
	@Test
	public void farFromParBoundsAndCancelledConfirmations() throws Exception {
		ThirdScoreAct act = scores();
		IndefiniteHolesScoreRecordAct rec = record(act, 0, IndefiniteHolesScoreRecordAct.class);
		key(rec, 7);// par 4: 3 over
		answer(rec, BottomConfirmWidget.class, R.id.button_cancel);
		key(rec, 2);// 2 under
		answer(rec, BottomConfirmWidget.class, R.id.button_cancel);
		key(rec, 1);
		answer(rec, BottomMenuWidget.class, R.id.button_cancel);
		// After the three cancels nothing is left waiting to start, and no score was saved.
		assertNull(shadowOf(rec).peekNextStartedActivity());
		assertEquals(" , , ", cells(rec));
		key(rec, 6);// 2 over: saved at once
		assertEquals(str(R.string.save_score_success), done());
		key(rec, 2);// par 3: 1 under
		assertEquals(str(R.string.save_score_success), done());
		assertNull(shadowOf(rec).peekNextStartedActivity());
		assertEquals("6,2, ", cells(rec));
		assertEquals("3001=6", hole(1));
		assertEquals("3001=2", hole(2));
	}
}
