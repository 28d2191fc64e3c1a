package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.HoleScoreAct;
import cn.elrirel.wifigolfscorer.act.IndefiniteHolesScoreRecordAct;
import cn.elrirel.wifigolfscorer.act.RecordAct;
import cn.elrirel.wifigolfscorer.act.RecordMoreAct;
import cn.elrirel.wifigolfscorer.act.SelectGroupAct;
import cn.elrirel.wifigolfscorer.act.ThirdScoreAct;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;

import com.ixvelin.golf.R;
import com.sydazo.broid.Broid;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Robolectric tests of HoleScoreAct, which pages through the groups of one hole, against the test
 * server.
 */
public class HoleScoreActTest extends ScorerTestCase {

	// ---- the jobs ----

	@Test
	public void scoresPerGroupPageWithToPar() throws Exception {
		seed("HS2002", 2201, 2001, 1, 3);
		seed("HS2002", 2201, 2002, 1, 4);
		seed("HS2002", 2201, 2004, 1, 7);
		seed("HS2002", 2201, 2005, 3, 6);
		HoleScoreAct act = open();
		assertEquals("1 4 1", hole(act) + " " + text(act, R.id.group));
		assertEquals("业余赛  计分方式：比洞赛", text(act, R.id.note));
		// Each group has three players and a fourth blank row. 马超's only score is on hole 3, yet
		// hole 1 still shows his to-par "1".
		assertEquals("周杰 3 -1,吴昊 4 E,徐磊  -,  ", rows(act, 1));
		assertEquals("孙丽 7 3,马超  1,朱琳  -,  ", rows(act, 2));
	}

	@Test
	public void retryPanelLoadsTheScoresAgain() throws Exception {
		HoleScoreAct act = retryPanel("HS2002", "h1", "111", HoleScoreAct.class);
		assertEquals(1, shown(act, R.id.load_content));
		serverUp();
		reget(act);
		assertEquals("周杰  -,吴昊  -,徐磊  -,  ", rows(act, 1));
	}

	@Test
	public void groupsWrapRoundAndAreChosenFromTheList() {
		HoleScoreAct act = open();
		tap(act, R.id.right_btn);
		// The label and the pager item both read "2 2". A second right wraps back to group 1 at
		// item 1.
		assertEquals("2 2", group(act));
		tap(act, R.id.right_btn);
		assertEquals("1 1", group(act));
		swipe(act, 200);
		assertEquals("2 2", group(act));
		act.findViewById(R.id.group_content).performClick();
		SelectGroupAct select = start(act, SelectGroupAct.class);
		// Backing out of the list keeps the group shown.
		select.onBackPressed();
		back(act, select);
		assertEquals("2 2", group(act));
		act.findViewById(R.id.group_content).performClick();
		select = start(act, SelectGroupAct.class);
		ListView list = (ListView) select.findViewById(R.id.listview);
		assertEquals("1      周杰     吴昊     徐磊", text(list.getChildAt(0), R.id.group));
		assertEquals("2      孙丽     马超     朱琳", text(list.getChildAt(1), R.id.group));
		// The group shown (2) is disabled in the list.
		assertFalse(list.getChildAt(1).isEnabled());
		shadowOf(list).performItemClick(0);
		back(act, select);
		assertEquals("1 1", group(act));
	}

	@Test
	public void recordsInHoleMode() {
		HoleScoreAct act = open();
		RecordAct record = record(act, 0);
		Intent intent = record.getIntent();
		// Flag 2 opens RecordAct in hole mode.
		assertEquals(2, intent.getIntExtra(RecordAct.GROUP_HOLE_FLAG, 0));
		assertEquals("1 4 2001", intent.getStringExtra(RecordAct.HOLE_ID) + " " + intent.getIntExtra(RecordAct.PAR, 0) + " "
				+ intent.getStringExtra(RecordAct.PLAYER_ID));
		key(act, record, 4, false);
		record = record(act, 1);
		// Ignore and clear ask first, so the sheet is confirmed. A plain score key does not ask.
		key(act, record, 15, true);
		assertEquals("周杰 4 E,吴昊 - -,徐磊  -,  ", rows(act, 1));
		record = record(act, 0);
		key(act, record, 14, true);
		assertEquals("周杰  -,吴昊 - -,徐磊  -,  ", rows(act, 1));
	}

	@Test
	public void failedSaveAndClearAreKeptAndResentOnATick() throws Exception {
		seed("HS2002", 2201, 2003, 1, 5);
		HoleScoreAct act = open();
		serverDown();
		key(act, record(act, 0), 5, false);
		assertEquals(str(R.string.error_network), toast());
		key(act, record(act, 2), 14, true);
		// "!" marks a kept score. The failed clear leaves 徐磊's score empty with an error, and his
		// to-par stays 1.
		assertEquals("周杰 5! -,吴昊  -,徐磊  ! 1,  ", rows(act, 1));
		assertEquals("1 0 5 1,1 2 null 2", backups());
		serverUp();
		startTimeService();
		tick();
		// The tick only starts the resend, so the test polls until no backup is left.
		waitFor("resend", noBackups());
		assertEquals("周杰 5 1,吴昊  -,徐磊  -,  ", rows(act, 1));
	}

	@Test
	public void refreshReloadsGroupsAndScores() throws Exception {
		HoleScoreAct act = open();
		seed("HS2002", 2201, 2001, 1, 3);
		// Puts 2007 in group 201 in place of 2003, so 胡军 takes 徐磊's row.
		request("player_nogroup_add.php", "match_id=HS2002&group_id=201&player_nid=2007&player_oid=2003");
		menu(act, R.id.refresh);
		settle(act);
		assertEquals("周杰 3 -1,吴昊  -,胡军  -,  ", rows(act, 1));
	}

	@Test
	public void menuAndBackAsOnTheGroupScreen() {
		HoleScoreAct act = open();
		tap(act, R.id.right_btn);
		menu(act, R.id.call);
		assertEquals("2-孙丽,马超,朱琳", shadowOf(act).getNextStartedActivity().getStringExtra("group name"));
		menu(act, R.id.look);
		// The rank screen gets the id of the group shown, 202.
		assertEquals("202", shadowOf(act).getNextStartedActivity().getStringExtra("group id"));
		Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class).save(new ScoreErrorBackupForHoleScore());
		// A null KeyEvent is passed, so only the key code is read.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(str(R.string.exit_app), confirm(act));
		assertTrue(act.isFinishing());
		assertEquals("", backups());
	}

	// ---- faults in the branches ----

	/** A failed "other" is kept for the hole; the reopened record screen marks it, resends it itself and returns it. */
	@Test
	public void recordScreenResendsItsPlayersBackup() throws Exception {
		HoleScoreAct act = open();
		serverDown();
		RecordAct record = record(act, 1);
		record.findViewById(13).performClick();
		RecordMoreAct more = start(record, RecordMoreAct.class);
		type(more, R.id.score_ed, "13");
		more.findViewById(R.id.sure).performClick();
		back(record, more);
		back(act, record);
		assertEquals("1 1 13 1", backups());
		record = record(act, 1);
		// The error text is the backup notice, then ":" and the kept score.
		assertEquals(str(R.string.error_have_backup) + ":13", ((TextView) record.findViewById(R.id.error)).getError().toString());
		serverUp();
		startTimeService();
		tick();
		// The record screen resends the backup itself on the tick, then the test returns to the
		// hole screen.
		back(act, record);
		assertEquals("周杰  -,吴昊 13 9,徐磊  -,  ", rows(act, 1));
		assertEquals("", backups());
	}

	/** After a refresh, a resent score still reaches the rows shown (the receiver shares the new caches). */
	@Test
	public void resendAfterRefreshReachesTheRows() throws Exception {
		HoleScoreAct act = open();
		menu(act, R.id.refresh);
		settle(act);
		serverDown();
		key(act, record(act, 1), 6, false);
		serverUp();
		startTimeService();
		tick();
		waitFor("resend", noBackups());
		assertEquals("周杰  -,吴昊 6 2,徐磊  -,  ", rows(act, 1));
	}

	/** A tick that comes in while a resend of kept saves runs no longer makes the receiver forget that one went
	 * through: the group, hole and channel screens and the channel's record screen learn it once the resend ends
	 * (here the second fails). */
	@Test
	public void aTickDuringAResendKeepsItsSuccessForTheScreen() throws Exception {
		startTimeService();
		resendWithATickBetween(scoreScreen("GC1001", "g1", "111", GroupScoreAct.class), RecordAct.class,
				ScoreErrorBackupForGroupScore.class);
		resendWithATickBetween(open(), RecordAct.class, ScoreErrorBackupForHoleScore.class);
		ThirdScoreAct third = scoreScreen("TC3003", "c1", "111", ThirdScoreAct.class);
		resendWithATickBetween(third, IndefiniteHolesScoreRecordAct.class, ScoreErrorBackupForIndefiniteHolesScore.class);
		IndefiniteHolesScoreRecordAct rec = record(third, 2, IndefiniteHolesScoreRecordAct.class);
		serverDown();
		for (int kept = 1; kept <= 2; kept++) {// holes 1 and 2
			rec.findViewById(5).performClick();
			int n = kept;
			waitFor("kept", () -> Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class).get().size() == n);
		}
		serverUp();
		tickBetween(2);// the channel screen's receiver resends them too
		rec.findViewById(R.id.back_btn).performClick();
		Intent result = shadowOf(rec).getResultIntent();// none unless the record screen learnt of the resend
		assertEquals("1", result == null ? null : result.getStringExtra("topar"));
	}

	// ---- helpers ----

	/** Keeps failed saves of 5 (par 4) for rows 0 and 1; once the stand-in is back, row 0's is resent, a tick comes in,
	 * and row 1's fails (the stand-in is gone again): row 0 must then show its to-par and no error. */
	private void resendWithATickBetween(Activity act, Class<? extends Activity> cla, Class<?> table) throws Exception {
		serverDown();
		for (int row = 0; row < 2; row++) {
			Activity rec = record(act, row, cla);
			rec.findViewById(5).performClick();
			int kept = row + 1;
			waitFor("kept", () -> Broid.getSQLiteDao(table).get().size() == kept);
			// Some record screens finish on their own after a failed save, and the rest are closed
			// with their back button.
			if (!rec.isFinishing()) {
				rec.findViewById(R.id.back_btn).performClick();
			}
			back(act, rec);
		}
		serverUp();
		// Only one receiver is running here: that of the screen under test.
		tickBetween(1);
		View row = page(act).getChildAt(0);
		assertNull(((TextView) row.findViewById(R.id.current_score)).getError());
		assertEquals("1", text(row, R.id.total_score));
		Broid.getSQLiteDao(table).del();// row 1's, as leaving the match drops them
		// tickBetween leaves the server down, so it is brought back for the next screen.
		serverUp();
	}

	/** Ticks once the first of the kept saves has been resent by each of n receivers, and before the second fails. */
	private static void tickBetween(int n) throws Exception {
		synchronized (server) {// the stand-in answers no request while the test holds it
			tick();// the resends start
			// Polls every 5 ms, at most 3000 times (about 15 s), until n resend threads are
			// running.
			for (int i = 0; threads("broid-http").size() < n; i++) {
				assertTrue("no resend", i < 3000);
				Thread.sleep(5);
			}
		}
		for (Thread t : threads("broid-http")) {
			t.join(15000);// the first answers wait on the main looper
		}
		synchronized (server) {
			tick();// the first answers (the second requests wait), then the next tick
			// Down before the lock is released, so each second request fails.
			serverDown();
		}
		// All resends must end before anything is asserted.
		awaitThreads("broid-http");
	}

	/** Logs in as h1 (HS2002, hole 1) and opens HoleScoreAct as the app does. */
	private HoleScoreAct open() {
		return scoreScreen("HS2002", "h1", "111", HoleScoreAct.class);
	}

	/** Taps a RecordAct key (confirming the sheet it opens) and returns to HoleScoreAct when it is done. */
	private void key(HoleScoreAct act, RecordAct record, int key, boolean sheet) {
		record.findViewById(key).performClick();
		if (sheet) {
			confirm(record);
		}
		back(act, record);
	}

	/** The group shown and the pager item. */
	private static String group(HoleScoreAct act) {
		return text(act, R.id.group) + " " + pager(act).getCurrentItem();
	}

	private static ListView page(HoleScoreAct act, int item) {
		ViewPager pager = pager(act);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages are found by left edge, item × width, because child order need not follow item
			// order. For example, item 2 of a 480 px pager sits at 960.
			if (pager.getChildAt(i).getLeft() == item * pager.getWidth()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + item);
	}

	/** "name score to-par" of each row of a pager item; "!" marks a score with an error (a backup). */
	private static String rows(HoleScoreAct act, int item) {
		// Lets posted updates land before the rows are read.
		idle();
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
}
