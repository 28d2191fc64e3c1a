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
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.act.AboutAct;
import cn.elrirel.wifigolfscorer.act.AccumulatePointsAct;
import cn.elrirel.wifigolfscorer.act.CallAct;
import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.RankAct;
import cn.elrirel.wifigolfscorer.act.RecordAct;
import cn.elrirel.wifigolfscorer.act.RecordMoreAct;
import cn.elrirel.wifigolfscorer.act.SelectHoleAct;
import cn.elrirel.wifigolfscorer.service.TimeService;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;
import cn.elrirel.wifigolfscorer.widget.BottomConfirmWidget;
import cn.elrirel.wifigolfscorer.widget.BottomMenuWidget;
import cn.elrirel.wifigolfscorer.widget.TopMenuWidget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixvelin.golf.R;
import com.sydazo.broid.Broid;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ScoringServer;

public class GroupScoreActTest extends ScorerTestCase {

	private ActivityController<GroupScoreAct> mScreen;
	private ActivityController<RecordAct> mRecord;
	private Intent mRecordIntent;
	private boolean mServerDown;

	@After
	public void serverUp() throws Exception {
		if (mServerDown) {
			startStandIn();
		}
	}

	@Test
	public void showsRetryPanelWhenLoadingFailsThenLoadsTheScores() throws Exception {
		LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "111");
		waitFor("score screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		stopStandIn();
		GroupScoreAct act = open(login);
		waitFor("retry panel", () -> shown(act, R.id.load_content) == 1);
		assertEquals(0, shown(act, R.id.content));

		startStandIn();
		score("1001", 1, 3);
		score("1002", 1, 99);
		score("1003", 1, 5);
		score("1004", 1, 4);
		act.findViewById(R.id.reget).performClick();
		waitFor("scores", () -> shown(act, R.id.content) == 1);
		View screen = act.getWindow().getDecorView();
		assertEquals("分组记分公开赛 1 4 1", text(screen, com.sydazo.broid.R.id.title) + " " + text(screen, R.id.hole)
				+ " " + text(screen, R.id.par) + " " + text(screen, R.id.group));
		assertEquals(act.getString(R.string.oth) + act.getString(R.string.current_score_mode) + act.getString(R.string.bd),
				text(screen, R.id.note));
		assertEquals("张伟 3 -1|李娜 - -|王芳 5 1|Tom Lee 4 E", rows(act));
		assertEquals(act.getResources().getColor(R.color.topar_red), toParColour(act, 0));
		assertEquals(0xFFFFFFFF, toParColour(act, 1));
		assertEquals(act.getResources().getColor(R.color.topar_blue), toParColour(act, 2));
		assertEquals(act.getResources().getColor(R.color.topar_grey), toParColour(act, 3));
	}

	@Test
	public void arrowsWrapRoundAndSelectHoleOpensTheChosenHole() throws Exception {
		score("1001", 4, 6);
		GroupScoreAct act = scoreScreen();
		arrow(act, R.id.left_btn);
		assertEquals("18 4", hole(act));
		assertEquals(18, ((ViewPager) act.findViewById(R.id.player_info)).getCurrentItem());
		arrow(act, R.id.right_btn);
		assertEquals("1 4", hole(act));
		arrow(act, R.id.right_btn);
		assertEquals("2 4", hole(act));

		act.findViewById(R.id.hole_content).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		SelectHoleAct select = Robolectric.buildActivity(SelectHoleAct.class, intent).setup().get();
		ListView holes = (ListView) select.findViewById(R.id.listview);
		for (int i = 0; i < 4; i++) {
			View row = holes.getAdapter().getView(i, null, holes);
			assertEquals(i + 1 + "", text(row, R.id.hole));
			assertEquals("hole " + (i + 1) + " marked", i == 1, !row.findViewById(R.id.item).isEnabled());
		}
		shadowOf(holes).performItemClick(3);
		shadowOf(act).receiveResult(intent, shadowOf(select).getResultCode(), null);
		assertEquals("4 5", hole(act));
		assertEquals("张伟 6 1", rows(act).split("\\|")[0]);
	}

	@Test
	public void recordSavesAPlainScoreAndShowsItsToPar() throws Exception {
		GroupScoreAct act = scoreScreen();
		RecordAct record = record(act, 1);
		assertEquals(act.getString(R.string.hole) + " 1 李娜", text(record.getWindow().getDecorView(), R.id.hole) + " "
				+ text(record.getWindow().getDecorView(), R.id.name));
		assertFalse(record.findViewById(14).isEnabled()); // nothing to clear yet
		record.findViewById(5).performClick();
		recorded(act, record);
		assertEquals("李娜 5 1", rows(act).split("\\|")[1]);
		assertEquals(act.getResources().getColor(R.color.topar_blue), toParColour(act, 1));
		assertEquals("5", served("1002", 1));
	}

	@Test
	public void recordConfirmsAHoleInOneAndScoresFarFromPar() throws Exception {
		GroupScoreAct act = scoreScreen();
		RecordAct record = record(act, 0);
		record.findViewById(1).performClick();
		assertEquals(text(record.getWindow().getDecorView(), R.id.hole) + act.getString(R.string.hole_in_one),
				answer(record, BottomMenuWidget.class, R.id.button_complete));
		recorded(act, record);
		assertEquals("张伟 1 -3", rows(act).split("\\|")[0]);

		// par 4: 6 saves at once; 7 (3 over) and 2 (2 under) ask first
		record = record(act, 1);
		record.findViewById(6).performClick();
		recorded(act, record);
		record = record(act, 2);
		record.findViewById(7).performClick();
		assertTrue(answer(record, BottomConfirmWidget.class, R.id.button_cancel).contains("7"));
		assertFalse(record.isFinishing());
		record.findViewById(2).performClick();
		assertTrue(answer(record, BottomConfirmWidget.class, R.id.button_ok).contains("2"));
		recorded(act, record);
		assertEquals("张伟 1 -3|李娜 6 2|王芳 2 -2|Tom Lee  -", rows(act));
	}

	@Test
	public void recordMoreSavesAboveTwelveThenClearAndIgnore() throws Exception {
		GroupScoreAct act = scoreScreen();
		RecordAct record = record(act, 3);
		record.findViewById(13).performClick();
		Intent intent = shadowOf(record).getNextStartedActivity();
		RecordMoreAct more = Robolectric.buildActivity(RecordMoreAct.class, intent).setup().get();
		more.findViewById(R.id.sure).performClick();
		assertNotNull(((TextView) more.findViewById(R.id.score_ed)).getError());
		type(more, R.id.score_ed, "0");
		more.findViewById(R.id.sure).performClick();
		assertNotNull(((TextView) more.findViewById(R.id.score_ed)).getError());
		type(more, R.id.score_ed, "13");
		more.findViewById(R.id.sure).performClick();
		waitFor("saved", more::isFinishing);
		shadowOf(record).receiveResult(intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		recorded(act, record);
		assertEquals("Tom Lee 13 9", rows(act).split("\\|")[3]);

		record = record(act, 3);
		record.findViewById(14).performClick();
		answer(record, BottomMenuWidget.class, R.id.button_complete);
		recorded(act, record);
		assertEquals("Tom Lee  -", rows(act).split("\\|")[3]);
		assertEquals("", served("1004", 1));

		record = record(act, 3);
		record.findViewById(15).performClick();
		answer(record, BottomMenuWidget.class, R.id.button_complete);
		recorded(act, record);
		assertEquals("Tom Lee - -", rows(act).split("\\|")[3]);
		assertEquals("99", served("1004", 1));
	}

	@Test
	public void strokePlayHasNoIgnoreKey() {
		GroupScoreAct act = scoreScreen("PR5005", "p1");
		assertEquals(act.getString(R.string.pro) + act.getString(R.string.current_score_mode) + act.getString(R.string.bg),
				text(act.getWindow().getDecorView(), R.id.note));
		RecordAct record = record(act, 0);
		assertFalse(record.findViewById(15).isEnabled());
		assertTrue(record.findViewById(12).isEnabled());
	}

	@Test
	public void failedSavesAreKeptMarkedAndResentOnTimeServiceTicks() throws Exception {
		GroupScoreAct act = scoreScreen();
		stopStandIn();
		RecordAct record = record(act, 0);
		record.findViewById(5).performClick();
		recorded(act, record);
		record = record(act, 2);
		record.findViewById(15).performClick();
		answer(record, BottomMenuWidget.class, R.id.button_complete);
		recorded(act, record);
		assertEquals(act.getString(R.string.error_network), toast());
		assertEquals("1 0 5 1|1 2 99 1", backups());
		assertEquals("张伟 5 -|李娜  -|王芳 - -|Tom Lee  -", rows(act));
		assertNotNull(score(act, 0).getError());
		assertNull(score(act, 1).getError());

		// corrected while still down: the kept score is replaced
		record = record(act, 0);
		assertNotNull(((TextView) record.findViewById(5)).getError());
		record.findViewById(6).performClick();
		recorded(act, record);
		assertEquals("1 0 6 1|1 2 99 1", backups());

		startStandIn();
		Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
		waitFor("resent", () -> tick() && backups().isEmpty());
		assertEquals("张伟 6 2|李娜  -|王芳 - -|Tom Lee  -", rows(act));
		assertNull(score(act, 0).getError());
		assertEquals("6 99", served("1001", 1) + " " + served("1003", 1));
	}

	@Test
	public void aFailedClearIsResentFromTheRecordScreen() throws Exception {
		score("1002", 1, 4);
		GroupScoreAct act = scoreScreen();
		stopStandIn();
		RecordAct record = record(act, 1);
		record.findViewById(14).performClick();
		answer(record, BottomMenuWidget.class, R.id.button_complete);
		recorded(act, record);
		assertEquals("1 1 null 2", backups());
		assertNotNull(score(act, 1).getError());

		RecordAct again = record(act, 1);
		assertNotNull(((TextView) again.findViewById(14)).getError());
		startStandIn();
		score("1002", 1, 4); // the restarted stand-in forgot it
		Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
		waitFor("resent", () -> tick() && again.isFinishing());
		recorded(act, again);
		assertEquals("李娜  -", rows(act).split("\\|")[1]);
		assertEquals("", served("1002", 1));
		assertEquals("", backups());
	}

	@Test
	public void menuAfreshForgetsTheMatchAndCutoverKeepsIt() {
		GroupScoreAct act = scoreScreen();
		menu(act, R.id.afresh);
		assertEquals(act.getString(R.string.afresh), answer(act, BottomMenuWidget.class, R.id.button_complete));
		assertTrue(act.isFinishing());
		LoginAct login = next(act, LoginAct.class);
		assertEquals("", text(login.getWindow().getDecorView(), R.id.matchCode));

		act = scoreScreen();
		menu(act, R.id.cutover);
		assertEquals(act.getString(R.string.cutover), answer(act, BottomMenuWidget.class, R.id.button_complete));
		assertTrue(act.isFinishing());
		login = next(act, LoginAct.class);
		assertEquals("GC1001", text(login.getWindow().getDecorView(), R.id.matchCode));
	}

	@Test
	public void menuRefreshLoadsRosterAndScoresAgainAndLaterResendsShowOnIt() throws Exception {
		GroupScoreAct act = scoreScreen();
		score("1003", 1, 6);
		get("player_nogroup_add.php?match_id=GC1001&group_id=101&player_nid=1008&player_oid=1004");
		menu(act, R.id.refresh);
		waitFor("refreshed", () -> rows(act).equals("张伟  -|李娜  -|王芳 6 2|赵敏  -"));
		assertEquals("1 4", hole(act));

		stopStandIn();
		RecordAct record = record(act, 3);
		assertEquals("1008", mRecordIntent.getStringExtra("player id"));
		record.findViewById(5).performClick();
		recorded(act, record);
		startStandIn();
		Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
		waitFor("resent", () -> tick() && backups().isEmpty());
		assertEquals("赵敏 5 1", rows(act).split("\\|")[3]);
	}

	@Test
	public void exitAndBackConfirmThenDropTheBackupsAndClose() {
		GroupScoreAct act = scoreScreen();
		ScoreErrorBackupForGroupScore kept = new ScoreErrorBackupForGroupScore();
		kept.pager_position = 1;
		kept.flag = 1;
		Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class).save(kept);
		menu(act, R.id.exit);
		assertEquals(act.getString(R.string.exit_app), answer(act, BottomMenuWidget.class, R.id.button_cancel));
		assertFalse(act.isFinishing());

		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(act.getString(R.string.exit_app), answer(act, BottomMenuWidget.class, R.id.button_complete));
		assertTrue(act.isFinishing());
		assertEquals("", backups());
	}

	@Test
	public void menuOpensRankCallAccumulateAndAbout() {
		GroupScoreAct act = scoreScreen();
		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(TopMenuWidget.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		menu(act, R.id.look);
		Intent rank = shadowOf(act).getNextStartedActivity();
		assertEquals(RankAct.class.getName() + " GC1001", rank.getComponent().getClassName() + " " + rank.getStringExtra("match id"));
		menu(act, R.id.accumulate);
		assertEquals(AccumulatePointsAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		TopMenuWidget menu = menu(act, R.id.about);
		assertEquals(AboutAct.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// the referee call names the group on the hole shown, the last one too
		arrow(act, R.id.left_btn);
		menu(act, R.id.call);
		Intent call = shadowOf(act).getNextStartedActivity();
		assertNotNull(call);
		assertEquals(CallAct.class.getName(), call.getComponent().getClassName());
		assertEquals("1-张伟,李娜,王芳,Tom Lee 18", call.getStringExtra("group name") + " " + call.getIntExtra("posi", 0));
	}

	// ---- helpers ----

	/** Logs in to GC1001 as g1 (group 101, start hole 1) and waits for the group's scores. */
	private GroupScoreAct scoreScreen() {
		return scoreScreen("GC1001", "g1");
	}

	private GroupScoreAct scoreScreen(String match, String user) {
		LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, match, user, "111");
		waitFor("score screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		GroupScoreAct act = open(login);
		waitFor("scores", () -> shown(act, R.id.content) == 1);
		return act;
	}

	private GroupScoreAct open(LoginAct login) {
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(GroupScoreAct.class.getName(), intent.getComponent().getClassName());
		mScreen = Robolectric.buildActivity(GroupScoreAct.class, intent).setup();
		return mScreen.get();
	}

	/** Taps a player's score on the hole shown and opens RecordAct with its keypad (the score screen goes behind). */
	private RecordAct record(GroupScoreAct act, int row) {
		page(act).getChildAt(row).findViewById(R.id.score_content).performClick();
		mRecordIntent = shadowOf(act).getNextStartedActivity();
		assertEquals(RecordAct.class.getName(), mRecordIntent.getComponent().getClassName());
		mScreen.pause().stop();
		mRecord = Robolectric.buildActivity(RecordAct.class, mRecordIntent).setup();
		RecordAct record = mRecord.get();
		waitFor("keypad", () -> record.findViewById(15) != null);
		return record;
	}

	/** Waits for RecordAct to close and brings the score screen back with its answer. */
	private void recorded(GroupScoreAct act, RecordAct record) {
		waitFor("record screen closed", record::isFinishing);
		mRecord.pause();
		shadowOf(act).receiveResult(mRecordIntent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
		mScreen.restart().start().resume();
		mRecord.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the bottom menu / confirmation the activity opened with the given button; returns its text. */
	private static String answer(Activity from, Class<? extends Activity> cla, int button) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cla.getName(), intent.getComponent().getClassName());
		Activity widget = Robolectric.buildActivity(cla, intent).setup().get();
		widget.findViewById(button).performClick();
		shadowOf(from).receiveResult(intent, shadowOf(widget).getResultCode(), shadowOf(widget).getResultIntent());
		return intent.getStringExtra("text");
	}

	/** Taps an item of the top menu and hands its answer back; returns the menu. */
	private static TopMenuWidget menu(Activity act, int item) {
		act.findViewById(R.id.function_btn).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		TopMenuWidget menu = Robolectric.buildActivity(TopMenuWidget.class, intent).setup().get();
		menu.findViewById(item).performClick();
		shadowOf(act).receiveResult(intent, shadowOf(menu).getResultCode(), null);
		return menu;
	}

	/** Taps an arrow and lets the page change run to its end, as a device's frames would. */
	private static void arrow(Activity act, int id) {
		act.findViewById(id).performClick();
		ViewPager pager = (ViewPager) act.findViewById(R.id.player_info);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets TimeService tick once. */
	private static boolean tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return true;
	}

	private static String hole(Activity act) {
		return text(act.getWindow().getDecorView(), R.id.hole) + " " + text(act.getWindow().getDecorView(), R.id.par);
	}

	/** The list of the page shown. */
	private static ListView page(Activity act) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.player_info);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** rows of the page shown as "name score topar", joined by "|" */
	private static String rows(Activity act) {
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
		return ((ColorDrawable) page(act).getChildAt(row).findViewById(R.id.total_score).getBackground()).getColor();
	}

	private static int shown(Activity act, int flipper) {
		return ((ViewFlipper) act.findViewById(flipper)).getDisplayedChild();
	}

	/** kept failed saves as "pager list score flag", joined by "|" */
	private static String backups() {
		StringBuilder s = new StringBuilder();
		for (ScoreErrorBackupForGroupScore b : Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class).get()) {
			s.append(s.length() == 0 ? "" : "|").append(b.pager_position).append(' ').append(b.list_position).append(' ')
					.append(b.score).append(' ').append(b.flag);
		}
		return s.toString();
	}

	private void stopStandIn() {
		server.stop();
		mServerDown = true;
	}

	private void startStandIn() throws Exception {
		server = ScoringServer.start("stubs/server/matches.json", Integer.getInteger("http.proxyPort"));
		mServerDown = false;
	}

	private static String get(String query) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.port() + "/pdainter_v201801/" + query);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Saves a score straight to the stand-in (GC1001, round 1101), as another device would. */
	private static void score(String player, int hole, int score) throws Exception {
		assertTrue(get("scoresave.php?match_id=GC1001&round_id=1101&player_id=" + player + "&hole_id=" + hole + "&score="
				+ score).contains("\"result\":1"));
	}

	/** The stand-in's score of the player on the hole, "" when none. */
	private static String served(String player, int hole) throws Exception {
		JSONArray rows = JSON.parseArray(get("getoneholescoremul_new.php?match_id=GC1001&round_id=1101&pid=" + player
				+ "&hole_id=" + hole));
		return rows.isEmpty() ? "" : rows.getJSONObject(0).getString("score");
	}
}
