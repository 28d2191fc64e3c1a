/*
 * Robolectric tests for GroupScoreAct covering the score load and its retry panel, hole
 * navigation, and entering scores through RecordAct and RecordMoreAct. They also cover keeping
 * failed saves in ScoreErrorBackupForGroupScore and resending them on time-service ticks, the top
 * menu, and the no-holes error path of four score screens. Each test seeds hole scores on the test
 * server, opens a screen, and drives clicks. It then checks what the screen shows with rows, score
 * and toParColour, what is kept locally with backups, and what the server holds with served.
 * serverDown and serverUp switch between failing and succeeding saves, and the backups table
 * outlives the screens within a test.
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
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.act.AboutAct;
import cn.elrirel.wifigolfscorer.act.AccumulatePointsAct;
import cn.elrirel.wifigolfscorer.act.CallAct;
import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.HoleScoreAct;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.RankAct;
import cn.elrirel.wifigolfscorer.act.RecordAct;
import cn.elrirel.wifigolfscorer.act.RecordMoreAct;
import cn.elrirel.wifigolfscorer.act.SelectHoleAct;
import cn.elrirel.wifigolfscorer.act.ThirdScoreAct;
import cn.elrirel.wifigolfscorer.act.WanmabentengScoreAct;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;
import cn.elrirel.wifigolfscorer.widget.BottomConfirmWidget;
import cn.elrirel.wifigolfscorer.widget.BottomMenuWidget;
import cn.elrirel.wifigolfscorer.widget.TopMenuWidget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixvelin.golf.R;
import com.sydazo.broid.Broid;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GroupScoreActTest extends ScorerTestCase {

	@Test
	public void showsRetryPanelWhenLoadingFailsThenLoadsTheScores() throws Exception {
		GroupScoreAct act = retryPanel("GC1001", "g1", "111", GroupScoreAct.class);
		assertEquals(0, shown(act, R.id.content));
		// While the retry panel is up there is no menu, so the function label stays invisible.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.function_label).getVisibility()); // no menu, no word for it

		serverUp();
		// Hole 1 scores for four players; 99 is what the ignore key stores, so 1002 must come out
		// as "- -".
		seed("GC1001", 1101, 1001, 1, 3);
		seed("GC1001", 1101, 1002, 1, 99);
		seed("GC1001", 1101, 1003, 1, 5);
		seed("GC1001", 1101, 1004, 1, 4);
		reget(act);
		View screen = act.getWindow().getDecorView();
		// "1 4" is hole 1 at par 4, and the trailing 1 is the group.
		assertEquals("分组记分公开赛 1 4 1", text(screen, com.sydazo.broid.R.id.title) + " " + hole(act) + " "
				+ text(screen, R.id.group));
		assertEquals(act.getString(R.string.oth) + act.getString(R.string.current_score_mode) + act.getString(R.string.bd),
				text(screen, R.id.note));
		// To-par against par 4: 3 gives -1, 5 gives 1, 4 gives E, and the ignored 99 gives "-".
		assertEquals("张伟 3 -1|李娜 - -|王芳 5 1|Tom Lee 4 E", rows(act));
		// Under par is red, ignored is white, over par is blue and level is grey, in row order.
		assertEquals(act.getResources().getColor(R.color.topar_red), toParColour(act, 0));
		assertEquals(0xFFFFFFFF, toParColour(act, 1));
		assertEquals(act.getResources().getColor(R.color.topar_blue), toParColour(act, 2));
		assertEquals(act.getResources().getColor(R.color.topar_grey), toParColour(act, 3));
	}

	@Test
	public void arrowsWrapRoundAndSelectHoleOpensTheChosenHole() throws Exception {
		seed("GC1001", 1101, 1001, 4, 6);
		GroupScoreAct act = groupScore();
		// Left from hole 1 wraps to hole 18, whose pager item is also 18.
		tap(act, R.id.left_btn);
		assertEquals("18 4", hole(act));
		assertEquals(18, pager(act).getCurrentItem());
		tap(act, R.id.right_btn);
		assertEquals("1 4", hole(act));
		tap(act, R.id.right_btn);
		assertEquals("2 4", hole(act));

		act.findViewById(R.id.hole_content).performClick();
		SelectHoleAct select = start(act, SelectHoleAct.class);
		ListView holes = (ListView) select.findViewById(R.id.listview);
		for (int i = 0; i < 4; i++) {
			View row = holes.getAdapter().getView(i, null, holes);
			assertEquals(i + 1 + "", text(row, R.id.hole));
			// Only the row of the hole currently shown (hole 2) is disabled.
			assertEquals("hole " + (i + 1) + " marked", i == 1, !row.findViewById(R.id.item).isEnabled());
		}
		// Picking row 3 opens hole 4, par 5, where the seeded 6 reads as 1 over.
		shadowOf(holes).performItemClick(3);
		back(act, select);
		assertEquals("4 5", hole(act));
		assertEquals("张伟 6 1", rows(act).split("\\|")[0]);
	}

	@Test
	public void recordSavesAPlainScoreAndShowsItsToPar() throws Exception {
		GroupScoreAct act = groupScore();
		RecordAct record = record(act, 1);
		assertEquals(act.getString(R.string.hole) + " 1 李娜", text(record, R.id.hole) + " " + text(record, R.id.name));
		// Key views use their number as id; 14 clears and stays disabled while the player has no
		// score.
		assertFalse(record.findViewById(14).isEnabled()); // nothing to clear yet
		record.findViewById(5).performClick();
		back(act, record);
		// 5 on par 4 is 1 over and turns the to-par cell blue, and the server gets the same 5.
		assertEquals("李娜 5 1", rows(act).split("\\|")[1]);
		assertEquals(act.getResources().getColor(R.color.topar_blue), toParColour(act, 1));
		assertEquals("5", served("1002", 1));
	}

	@Test
	public void recordConfirmsAHoleInOneAndScoresFarFromPar() throws Exception {
		GroupScoreAct act = groupScore();
		RecordAct record = record(act, 0);
		record.findViewById(1).performClick();
		// A 1 on any hole asks first; the sheet text is the hole label plus the hole-in-one
		// string.
		assertEquals(text(record, R.id.hole) + act.getString(R.string.hole_in_one), confirm(record));
		back(act, record);
		assertEquals("张伟 1 -3", rows(act).split("\\|")[0]);

		// par 4: 6 saves at once; 7 (3 over) and 2 (2 under) ask first
		record = record(act, 1);
		record.findViewById(6).performClick();
		back(act, record);
		record = record(act, 2);
		record.findViewById(7).performClick();
		// Cancelling the sheet for 7 leaves RecordAct open, so a second key can be pressed in the
		// same screen.
		assertTrue(answer(record, BottomConfirmWidget.class, R.id.button_cancel).contains("7"));
		assertFalse(record.isFinishing());
		record.findViewById(2).performClick();
		assertTrue(answer(record, BottomConfirmWidget.class, R.id.button_ok).contains("2"));
		back(act, record);
		// Tom Lee has no score, which shows as an empty score cell and "-" to-par.
		assertEquals("张伟 1 -3|李娜 6 2|王芳 2 -2|Tom Lee  -", rows(act));
	}

	@Test
	public void recordMoreSavesAboveTwelveThenClearAndIgnore() throws Exception {
		GroupScoreAct act = groupScore();
		RecordAct record = record(act, 3);
		record.findViewById(13).performClick();
		RecordMoreAct more = start(record, RecordMoreAct.class);
		more.findViewById(R.id.sure).performClick();
		// An empty field and 0 are both refused with an error on the field; 13 is accepted and
		// reads 13 - 4 = 9.
		assertNotNull(((TextView) more.findViewById(R.id.score_ed)).getError());
		type(more, R.id.score_ed, "0");
		more.findViewById(R.id.sure).performClick();
		assertNotNull(((TextView) more.findViewById(R.id.score_ed)).getError());
		type(more, R.id.score_ed, "13");
		more.findViewById(R.id.sure).performClick();
		back(record, more);
		back(act, record);
		assertEquals("Tom Lee 13 9", rows(act).split("\\|")[3]);

		record = record(act, 3);
		// Clearing leaves an empty score and removes it on the server.
		record.findViewById(14).performClick();
		confirm(record);
		back(act, record);
		assertEquals("Tom Lee  -", rows(act).split("\\|")[3]);
		assertEquals("", served("1004", 1));

		record = record(act, 3);
		// Ignoring shows "- -" and sends 99.
		record.findViewById(15).performClick();
		confirm(record);
		back(act, record);
		assertEquals("Tom Lee - -", rows(act).split("\\|")[3]);
		assertEquals("99", served("1004", 1));
	}

	@Test
	public void strokePlayHasNoIgnoreKey() {
		GroupScoreAct act = scoreScreen("PR5005", "p1", "111", GroupScoreAct.class);
		// PR5005 is played in the other mode, where ignoring is not offered and key 12 still is.
		assertEquals(act.getString(R.string.pro) + act.getString(R.string.current_score_mode) + act.getString(R.string.bg),
				text(act, R.id.note));
		RecordAct record = record(act, 0);
		assertFalse(record.findViewById(15).isEnabled());
		assertTrue(record.findViewById(12).isEnabled());
	}

	@Test
	public void failedSavesAreKeptMarkedAndResentOnTimeServiceTicks() throws Exception {
		GroupScoreAct act = groupScore();
		serverDown();
		RecordAct record = record(act, 0);
		record.findViewById(5).performClick();
		back(act, record);
		record = record(act, 2);
		record.findViewById(15).performClick();
		confirm(record);
		back(act, record);
		assertEquals(act.getString(R.string.error_network), toast());
		// Each backup reads "pager list score flag": hole-1 page, rows 0 and 2, flag 1 for a save.
		// The ignore is kept as 99.
		assertEquals("1 0 5 1|1 2 99 1", backups());
		// The failed 5 shows with "-" to-par and an error on its cell, while the failed ignore
		// still shows locally as "- -".
		assertEquals("张伟 5 -|李娜  -|王芳 - -|Tom Lee  -", rows(act));
		assertNotNull(score(act, 0).getError());
		assertNull(score(act, 1).getError());

		// corrected while still down: the kept score is replaced
		record = record(act, 0);
		// The reopened record screen marks the kept score's key.
		assertNotNull(((TextView) record.findViewById(5)).getError());
		record.findViewById(6).performClick();
		back(act, record);
		// A new score for the same page and row replaces its backup rather than adding a second
		// one.
		assertEquals("1 0 6 1|1 2 99 1", backups());

		serverUp();
		startTimeService();
		waitFor("resent", () -> tick() && backups().isEmpty());
		// Once resent, 6 on par 4 gets its to-par of 2 and loses the error mark.
		assertEquals("张伟 6 2|李娜  -|王芳 - -|Tom Lee  -", rows(act));
		assertNull(score(act, 0).getError());
		assertEquals("6 99", served("1001", 1) + " " + served("1003", 1));
	}

	@Test
	public void aFailedClearIsResentFromTheRecordScreen() throws Exception {
		seed("GC1001", 1101, 1002, 1, 4);
		GroupScoreAct act = groupScore();
		serverDown();
		RecordAct record = record(act, 1);
		record.findViewById(14).performClick();
		confirm(record);
		back(act, record);
		// A failed clear is kept with a null score and flag 2.
		assertEquals("1 1 null 2", backups());
		assertNotNull(score(act, 1).getError());

		RecordAct again = record(act, 1);
		// The clear key of the reopened record screen carries the error.
		assertNotNull(((TextView) again.findViewById(14)).getError());
		serverUp();
		seed("GC1001", 1101, 1002, 1, 4); // the restarted stand-in forgot it
		startTimeService();
		// Here the record screen itself resends the clear and closes when it succeeds.
		waitFor("resent", () -> tick() && again.isFinishing());
		back(act, again);
		assertEquals("李娜  -", rows(act).split("\\|")[1]);
		assertEquals("", served("1002", 1));
		assertEquals("", backups());
	}

	@Test
	public void menuAfreshForgetsTheMatchAndCutoverKeepsIt() {
		GroupScoreAct act = groupScore();
		menu(act, R.id.afresh);
		// Afresh confirms, finishes and opens LoginAct with the match code emptied; cutover keeps
		// "GC1001".
		assertEquals(act.getString(R.string.afresh), confirm(act));
		assertTrue(act.isFinishing());
		LoginAct login = next(act, LoginAct.class);
		assertEquals("", text(login, R.id.matchCode));

		act = groupScore();
		menu(act, R.id.cutover);
		assertEquals(act.getString(R.string.cutover), confirm(act));
		assertTrue(act.isFinishing());
		login = next(act, LoginAct.class);
		assertEquals("GC1001", text(login, R.id.matchCode));
	}

	@Test
	public void menuRefreshLoadsRosterAndScoresAgainAndLaterResendsShowOnIt() throws Exception {
		GroupScoreAct act = groupScore();
		seed("GC1001", 1101, 1003, 1, 6);
		// Group 101 swaps player 1004 for 1008, so after refresh row 3 is a new player and the
		// hole shown stays 1 at par 4.
		request("player_nogroup_add.php", "match_id=GC1001&group_id=101&player_nid=1008&player_oid=1004");
		menu(act, R.id.refresh);
		waitFor("refreshed", () -> rows(act).equals("张伟  -|李娜  -|王芳 6 2|赵敏  -"));
		assertEquals("1 4", hole(act));

		serverDown();
		RecordAct record = record(act, 3);
		// The record screen is started with the refreshed roster's id, and the later resend lands
		// on that new row.
		assertEquals("1008", record.getIntent().getStringExtra("player id"));
		record.findViewById(5).performClick();
		back(act, record);
		serverUp();
		startTimeService();
		waitFor("resent", () -> tick() && backups().isEmpty());
		assertEquals("赵敏 5 1", rows(act).split("\\|")[3]);
	}

	@Test
	public void exitAndBackConfirmThenDropTheBackupsAndClose() {
		GroupScoreAct act = groupScore();
		ScoreErrorBackupForGroupScore kept = new ScoreErrorBackupForGroupScore();
		kept.pager_position = 1;
		kept.flag = 1;
		Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class).save(kept);
		menu(act, R.id.exit);
		// Cancelling the exit sheet keeps the screen open, and the sheet text is the exit prompt.
		assertEquals(act.getString(R.string.exit_app), answer(act, BottomMenuWidget.class, R.id.button_cancel));
		assertFalse(act.isFinishing());

		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(act.getString(R.string.exit_app), confirm(act));
		assertTrue(act.isFinishing());
		// Confirming exit from the back key finishes the screen and drops every kept backup,
		// including the one saved above.
		assertEquals("", backups());
	}

	@Test
	public void menuOpensRankCallAccumulateAndAbout() throws Exception {
		GroupScoreAct act = groupScore();
		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The menu key opens TopMenuWidget, and menu below picks its items.
		assertEquals(TopMenuWidget.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		menu(act, R.id.look);
		Intent rank = shadowOf(act).getNextStartedActivity();
		assertEquals(RankAct.class.getName() + " GC1001", rank.getComponent().getClassName() + " " + rank.getStringExtra("match id"));
		menu(act, R.id.accumulate);
		assertEquals(AccumulatePointsAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		TopMenuWidget menu = menu(act, R.id.about);
		// About is started from the menu widget rather than from the group screen.
		assertEquals(AboutAct.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// the referee call names the group on the hole shown, the last one too
		tap(act, R.id.left_btn);
		menu(act, R.id.call);
		Intent call = shadowOf(act).getNextStartedActivity();
		assertNotNull(call);
		assertEquals(CallAct.class.getName(), call.getComponent().getClassName());
		// The call extra is the group number then the player names, and "posi" is the pager item
		// of hole 18 after the left arrow.
		assertEquals("1-张伟,李娜,王芳,Tom Lee 18", call.getStringExtra("group name") + " " + call.getIntExtra("posi", 0));
		// on a one-hole match too, whose pager has one page, and SelectHoleAct marks that hole
		serverUp("\"maxno\": 4, \"holes\": \"course\"", "\"maxno\": 4, \"holes\": [{\"id\": 1, \"par\": 4}]");
		try {
			GroupScoreAct one = groupScore();
			menu(one, R.id.call);
			call = shadowOf(one).getNextStartedActivity();
			assertNotNull(call);
			assertEquals("1-张伟,李娜,王芳,Tom Lee", call.getStringExtra("group name"));
			one.findViewById(R.id.hole_content).performClick();
			// Selecting a hole on that course starts the list at position 0.
			assertEquals(0, shadowOf(one).getNextStartedActivity().getIntExtra("position", -1));
		} finally {
			// The default server data is restored even when an assertion fails.
			serverUp();
		}
	}

	/** Each score screen that finds no holes stored says so and closes, without going on to set up. */
	@Test
	public void scoreScreensWithNoHolesStoredCloseWithAnError() {
		Object[][] screens = { { "GC1001", "g1", GroupScoreAct.class }, { "HS2002", "h1", HoleScoreAct.class },
				{ "TC3003", "c1", ThirdScoreAct.class }, { "WM4004", "w1", WanmabentengScoreAct.class } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cla = (Class<? extends Activity>) s[2];
			LoginAct login = loginTo((String) s[0], (String) s[1], "111", cla);
			// Holes are deleted after login and before the screen is built, so setup finds none.
			Broid.getSQLiteDao(Hole.class).del();
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cla,
					shadowOf(login).getNextStartedActivity()).setup();
			assertTrue(cla.getSimpleName(), screen.get().isFinishing());
			assertEquals(str(R.string.error_app), toast());
			// Each screen is torn down before the next is tried.
			screen.pause().stop().destroy();
		}
	}

	// ---- helpers ----

	/** rows of the page shown as "name score topar", joined by "|" */
	private static String rows(Activity act) {
		// Only the rows laid out as children are read, so an empty score gives two spaces in a
		// row.
		ListView page = page(act);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < page.getChildCount(); i++) {
			View row = page.getChildAt(i);
			rows.append(i == 0 ? "" : "|").append(text(row, R.id.name)).append(' ').append(text(row, R.id.current_score))
					.append(' ').append(text(row, R.id.total_score));
		}
		return rows.toString();
	}

	private static TextView score(Activity act, int row) {
		return (TextView) page(act).getChildAt(row).findViewById(R.id.current_score);
	}

	private static int toParColour(Activity act, int row) {
		// The to-par cell's background must be a ColorDrawable, or the cast fails.
		return ((ColorDrawable) page(act).getChildAt(row).findViewById(R.id.total_score).getBackground()).getColor();
	}

	/** kept failed saves as "pager list score flag", joined by "|" */
	private static String backups() {
		StringBuilder s = new StringBuilder();
		// Rows come in the order the DAO returns them.
		for (ScoreErrorBackupForGroupScore b : Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class).get()) {
			s.append(s.length() == 0 ? "" : "|").append(b.pager_position).append(' ').append(b.list_position).append(' ')
					.append(b.score).append(' ').append(b.flag);
		}
		return s.toString();
	}

	/** The stand-in's score of the player on the hole, "" when none. */
	private static String served(String player, int hole) throws Exception {
		// Asks the server for one player's score on one hole of round 1101 of GC1001.
		JSONArray rows = JSON.parseArray(request("getoneholescoremul_new.php", "match_id=GC1001&round_id=1101&pid="
				+ player + "&hole_id=" + hole));
		// An empty answer means no score; otherwise the first row's score is returned as text.
		return rows.isEmpty() ? "" : rows.getJSONObject(0).getString("score");
	}
}
