/*
 * Drives the match's score screen under Robolectric, checking each step against what the server
 * holds. Each test logs in, waits until the scores of every round up to the current one are
 * cached, then works the score screen and the screens it starts: hole select, record, record-more,
 * group change, add player and rank. Screen state is read back as strings: score rows as
 * group|names|turn|score|to-par, and rank rows as position|names|total or a bracketed section
 * title. The score cache in DataChangeReceiverForGroupScoreOfMain is both the readiness signal
 * and, in one test, what is checked. Some tests hold the server lock so replies arrive only after
 * a user step.
 */
package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.act.AddPlayerAct;
import cn.elrirel.wifigolfscorer.act.ChangePlayerAct_Wanmabenteng;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.RankAct_Wanmabenteng;
import cn.elrirel.wifigolfscorer.act.RecordAct;
import cn.elrirel.wifigolfscorer.act.RecordMoreAct;
import cn.elrirel.wifigolfscorer.act.SelectHoleAct;
import cn.elrirel.wifigolfscorer.act.WanmabentengScoreAct;
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForGroupScoreOfMain;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.widget.PinnedSectionListView;

import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** pda mode 4 (WM4004, w1/111; round 402 = hole 2 par 3 is current; one page per round). */
public class WanmabentengScoreActTest extends ScorerTestCase {

	@Test
	public void scoresShowEachRoundAndArrowsSwipesAndSelectHoleLoadTheOthers() throws Exception {
		// The three seeds put scores in rounds 401, 403 and 404 for players of groups 1, 2 and 3.
		// The last column is each group's total to par: 5 on par 4 gives 1, 4 on par 5 and 3 on
		// par 4 each give -1, and group 4 has none, so it shows '-'.
		seed("WM4004", 401, 4001, 1, 5);
		seed("WM4004", 403, 4005, 3, 4);
		seed("WM4004", 404, 4008, 4, 3);
		WanmabentengScoreAct act = open();
		// The hole text is the hole number and its par, so round 402 shows hole 2, par 3.
		assertEquals("2 3", hole(act));
		assertEquals(Arrays.asList("第1组|唐明/冯刚/董洁/萧然|唐明||1", "第2组|程龙/曹颖/袁华|程龙||-1",
				"第3组|邓超/许晴|邓超||-1", "第4组|傅强/沈月|傅强||-"), rows(act));
		// The left arrow shows round 401, which open() already cached, so its scores need no wait.
		tap(act, R.id.left_btn); // preloaded round
		assertEquals("1 4", hole(act));
		assertEquals("第1组|唐明/冯刚/董洁/萧然|冯刚|5|1", rows(act).get(0)); // five strokes: the second one's turn
		tap(act, R.id.right_btn);
		// Two right taps from round 401 reach round 403, whose page is built on arrival, so its
		// scores are fetched before the row is read.
		tap(act, R.id.right_btn); // not seen yet
		assertEquals("3 5", hole(act));
		// Each expected turn here equals the score modulo the group's size, counted from the first
		// name. For example, 4 strokes in a group of three gives index 1, the second name.
		assertEquals("第2组|程龙/曹颖/袁华|曹颖|4|-1", rows(act).get(1));
		// A negative swipe distance moves forward one round, from 403 to 404; a positive one goes
		// back.
		swipe(act, -200); // to the next round, not seen yet
		assertEquals("4 4", hole(act));
		assertEquals("第3组|邓超/许晴|许晴|3|-1", rows(act).get(2));

		// The hole list has one entry per round, and only the entry for the round on screen has
		// its item disabled; that disabled flag is what marked collects.
		act.findViewById(R.id.hole_content).performClick();
		SelectHoleAct select = start(act, SelectHoleAct.class);
		ListView holes = (ListView) select.findViewById(R.id.listview);
		List<Boolean> marked = new ArrayList<Boolean>();
		for (int i = 0; i < holes.getAdapter().getCount(); i++) {
			marked.add(!holes.getAdapter().getView(i, null, holes).findViewById(R.id.item).isEnabled());
		}
		assertEquals(Arrays.asList(false, false, false, true), marked); // the round shown
		// Choosing entry 1 jumps straight to round 402, the second round.
		shadowOf(holes).performItemClick(1);
		back(act, select);
		settle(act);
		assertEquals("2 3", hole(act));
		// Two backward swipes from round 402 go to 401 and then wrap around to the last round,
		// 404.
		swipe(act, 200);
		swipe(act, 200); // past the first round to the last
		assertEquals("4 4", hole(act));
	}

	@Test
	public void recordSavesAKeyAtOnceAndClearsIgnoresOrTakesAnotherScore() throws Exception {
		WanmabentengScoreAct act = open();
		RecordAct record = record(act, 0);
		record.findViewById(7).performClick(); // 4 over par: other modes would ask first
		back(act, record);
		settle(act);
		// 7 on par 3 is 4 to par, and 7 modulo the four names puts the turn on the fourth.
		assertEquals("第1组|唐明/冯刚/董洁/萧然|萧然|7|4", rows(act).get(0));
		record = record(act, 0);
		// Key 14 followed by a confirmation empties the score, leaves '-' to par and returns the
		// turn to the first name.
		record.findViewById(14).performClick();
		confirm(record);
		back(act, record);
		settle(act);
		assertEquals("第1组|唐明/冯刚/董洁/萧然|唐明||-", rows(act).get(0));
		record = record(act, 0);
		// Key 15 followed by a confirmation stores '-', so both columns show '-' instead of
		// staying empty.
		record.findViewById(15).performClick();
		confirm(record);
		back(act, record);
		settle(act);
		assertEquals("第1组|唐明/冯刚/董洁/萧然|唐明|-|-", rows(act).get(0));
		record = record(act, 0);
		// Key 13 hands over to RecordMoreAct for a typed score. 14 on par 3 gives 11 to par, and
		// 14 modulo 4 is 2, which puts the turn on the third name.
		record.findViewById(13).performClick();
		RecordMoreAct more = start(record, RecordMoreAct.class);
		type(more, R.id.score_ed, "14");
		more.findViewById(R.id.sure).performClick();
		back(record, more);
		back(act, record);
		settle(act);
		assertEquals("第1组|唐明/冯刚/董洁/萧然|董洁|14|11", rows(act).get(0));
		// The typed score must also reach the server under round 402.
		assertTrue(request("getoneholescorewmb.php", "match_id=WM4004&round_id=402").contains("\"score\":\"14\""));
	}

	@Test
	public void failedSaveIsKeptAndResentOnTimeServiceTicks() throws Exception {
		WanmabentengScoreAct act = open();
		serverDown();
		RecordAct record = record(act, 1);
		// With the server down the key still lands in the row. Because nothing was saved, the turn
		// stays on the first name, to par stays '-' and the score field carries an error text.
		record.findViewById(5).performClick();
		back(act, record);
		settle(act);
		assertEquals(act.getString(R.string.error_network), toast());
		assertEquals("第2组|程龙/曹颖/袁华|程龙|5|-", rows(act).get(1));
		assertEquals("insert error", error(act, 1));

		serverUp();
		// Once the time service runs and ticks, the kept score is resent and the error clears. 5
		// on par 3 is 2 to par, and 5 modulo 3 puts the turn on the third name.
		startTimeService();
		tick();
		waitFor("resent", () -> error(act, 1) == null);
		assertEquals("第2组|程龙/曹颖/袁华|袁华|5|2", rows(act).get(1));
		assertTrue(request("getoneholescorewmb.php", "match_id=WM4004&round_id=402").contains("\"score\":\"5\""));
	}

	@Test
	public void changeGroupInsertsANoGroupPlayerAndReturnsToReloadedScores() {
		WanmabentengScoreAct act = open();
		ChangePlayerAct_Wanmabenteng change = changeGroup(act, 1);
		ListView lines = (ListView) change.findViewById(R.id.change_player_list);
		ListView players = (ListView) change.findViewById(R.id.no_group_player_list);
		// Group 2 has three players, so the change list shows them plus one empty line. The
		// no-group list shows each name under its index letter.
		assertEquals(Arrays.asList("程龙", "曹颖", "袁华", ""), rows(lines, R.id.name));
		assertEquals(Arrays.asList("P 彭丽", "Z 曾毅"), rows(players, R.id.catalog, R.id.name));
		// Picking the empty line and then the first no-group player offers '补入'. Confirming fills
		// that line and toasts change_success.
		shadowOf(lines).performItemClick(3);
		pick(players, 0, "补入");
		confirm(change);
		waitFor("inserted", () -> change.getString(R.string.change_success).equals(toast()));
		assertEquals(Arrays.asList("程龙", "曹颖", "袁华", "彭丽"), rows(lines, R.id.name));
		// Leaving the change screen and settling reloads the scores, so group 2 lists four names
		// with nothing scored.
		change.onBackPressed();
		back(act, change);
		settle(act);
		assertEquals("第2组|程龙/曹颖/袁华/彭丽|程龙||-", rows(act).get(1));
	}

	@Test
	public void rankShowsPromotedGroupsThenThePinnedNotQualifiedOnes() throws Exception {
		// All three scores are on round 401's par-4 hole, so 3, 4 and 6 give groups 1, 2 and 3
		// totals of -1, 0 and 2. Group 4 has no score.
		seed("WM4004", 401, 4001, 1, 3);
		seed("WM4004", 401, 4005, 1, 4);
		seed("WM4004", 401, 4008, 1, 6);
		WanmabentengScoreAct act = open();
		RankAct_Wanmabenteng rank = rank(act);
		// Groups 1 and 2 come first, then a section header, then group 3 and the unscored group 4,
		// which has '-' for position and an empty total.
		assertEquals(Arrays.asList("1|唐明/冯刚/董洁/萧然|-1", "2|程龙/曹颖/袁华|0", "[未晋级]", "3|邓超/许晴|2",
				"-|傅强/沈月|"), rankRows(rank));
		PinnedSectionListView list = (PinnedSectionListView) rank.findViewById(R.id.rank_list);
		PinnedSectionListView.PinnedSectionListAdapter adapter = (PinnedSectionListView.PinnedSectionListAdapter) list
				.getAdapter();
		// The header at index 2 has the pinned view type.
		assertTrue(adapter.isItemViewTypePinned(adapter.getItemViewType(2)));
		// The unscored group's row shows R.id.view, while group 3's row hides it.
		assertEquals(View.VISIBLE, adapter.getView(4, null, list).findViewById(R.id.view).getVisibility());
		assertEquals(View.GONE, adapter.getView(3, null, list).findViewById(R.id.view).getVisibility());
		rank.findViewById(R.id.back_btn).performClick();
		assertTrue(rank.isFinishing());
	}

	@Test
	public void topMenuRefreshesTheRoundAndBackAsksBeforeExiting() throws Exception {
		WanmabentengScoreAct act = open();
		seed("WM4004", 402, 4010, 2, 4); // from another device
		// The refresh item refetches the current round. 4 on par 3 gives group 4 a 1, and 4 modulo
		// 2 leaves the turn on the first name.
		menu(act, R.id.refresh);
		settle(act);
		assertEquals("第4组|傅强/沈月|傅强|4|1", rows(act).get(3));
		// Back does not close the screen at once; the screen is finishing only after the dialog is
		// confirmed.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm(act);
		assertTrue(act.isFinishing());
	}

	// ---- the branches those jobs rest on ----

	@Test
	public void aMatchOnItsThirdRoundPreloadsEveryEarlierRound() throws Exception {
		// These server arguments make round 403 the current one, so open(3) waits for three cached
		// rounds. The finally block restores the usual server for later tests.
		serverUp("\"round\": \"402\", \"maxno\"", "\"round\": \"403\", \"maxno\"");
		try {
			seed("WM4004", 401, 4001, 1, 5);
			WanmabentengScoreAct act = open(3); // the first round's page isn't made yet when it comes
			assertEquals("3 5", hole(act));
			// Two left taps step back from round 403 to 401, whose preloaded scores must still
			// show on the page built later.
			tap(act, R.id.left_btn);
			tap(act, R.id.left_btn);
			assertEquals("1 4", hole(act));
			assertEquals("第1组|唐明/冯刚/董洁/萧然|冯刚|5|1", rows(act).get(0));
		} finally {
			serverUp();
		}
	}

	@Test
	public void aRoundsScoresAreKeptUnderThatRoundThoughTheUserMovedOnBeforeTheyCame() throws Exception {
		seed("WM4004", 403, 4005, 3, 4);
		WanmabentengScoreAct act = open();
		synchronized (server) { // round 403's scores come once the user has moved on
			act.findViewById(R.id.right_btn).performClick(); // round 403, not seen yet
			act.findViewById(R.id.left_btn).performClick();
		}
		settle(act);
		// The cache is keyed by round position from 0. Group 2 has no score in round 401 (key 0)
		// and 4 in round 403 (key 2), so the late reply was filed under its own round and not the
		// one on screen.
		Map<Integer, ArrayList<Player>> rounds = DataChangeReceiverForGroupScoreOfMain.mPlayersCache;
		assertEquals("|4", rounds.get(0).get(1).score + "|" + rounds.get(2).get(1).score);
	}

	@Test
	public void aGroupCannotBeChangedOnceAnyRoundHasAScore() throws Exception {
		seed("WM4004", 401, 4001, 1, 4);
		WanmabentengScoreAct act = open();
		// Only group 1 has a score, in round 401, yet tapping group 3's names is refused with a
		// toast, and no activity starts.
		row(page(act), 2).findViewById(R.id.name_content).performClick();
		assertEquals(act.getString(R.string.error_cannot_changepalyer), toast());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void noGroupPlayersAreFoundBySearchSideBarNewPlayerOrScan() {
		WanmabentengScoreAct act = open();
		ChangePlayerAct_Wanmabenteng change = changeGroup(act, 2);
		ListView lines = (ListView) change.findViewById(R.id.change_player_list);
		ListView players = (ListView) change.findViewById(R.id.no_group_player_list);
		// Typing 'zy' narrows the no-group list to the entry under Z; clearing the filter brings
		// both entries back.
		type(change, R.id.filter_edit, "zy");
		assertEquals(Arrays.asList("Z 曾毅"), rows(players, R.id.catalog, R.id.name));
		type(change, R.id.filter_edit, "");
		assertEquals(Arrays.asList("P 彭丽", "Z 曾毅"), rows(players, R.id.catalog, R.id.name));
		// The frame's third child is the side bar. A touch three quarters down it shows 'Z' in the
		// letter dialog and selects list position 1, the Z entry.
		View sideBar = ((ViewGroup) change.findViewById(R.id.listview_fl)).getChildAt(2);
		touch(sideBar, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() * 3 / 4);
		idle();
		assertEquals("Z", text(change, R.id.dialog));
		assertEquals(1, players.getSelectedItemPosition());

		// A player added through AddPlayerAct joins the no-group list in letter order and comes
		// back selected. pick(-1) then uses it to fill group 3's empty third line.
		change.findViewById(R.id.add).performClick();
		AddPlayerAct add = start(change, AddPlayerAct.class);
		type(add, R.id.name_et, "雷军");
		add.findViewById(R.id.sure).performClick();
		back(change, add);
		assertEquals(Arrays.asList("L 雷军", "P 彭丽", "Z 曾毅"), rows(players, R.id.catalog, R.id.name));
		shadowOf(lines).performItemClick(2);
		pick(players, -1, "补入"); // the new player comes selected
		confirm(change);
		waitFor("inserted", () -> "雷军".equals(rows(lines, R.id.name).get(2)));

		change.findViewById(R.id.scan_person_btn).performClick();
		Intent intent = shadowOf(change).getNextStartedActivity();
		// The scan result is delivered as if the scanner had returned it. It selects the Z entry
		// at position 2, whose button reads '更换', and that player replaces the third line.
		shadowOf(change).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("result", "wifigolf_4012"));
		waitFor("scanned player", () -> selected(players) == 2);
		pick(players, -1, "更换");
		confirm(change);
		waitFor("changed", () -> "曾毅".equals(rows(lines, R.id.name).get(2)));
		change.onBackPressed();
		back(act, change);
		settle(act);
		assertEquals("第3组|邓超/许晴/曾毅|邓超||-", rows(act).get(2));
	}

	@Test
	public void aSwipedLineRemovesItsPlayer() {
		WanmabentengScoreAct act = open();
		ChangePlayerAct_Wanmabenteng change = changeGroup(act, 1);
		ListView lines = (ListView) change.findViewById(R.id.change_player_list);
		View line = lines.getChildAt(0);
		int y = line.getTop() + line.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// A press at x 250, then ten leftward moves of 20 pixels each, 10 ms apart, ending at 50,
		// makes a 200-pixel left swipe. The row scrolls sideways and uncovers R.id.holder.
		lines.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		for (int x = 230; x >= 50; x -= 20) {
			lines.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		lines.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, y, 0));
		assertTrue(line.getScrollX() > 0);
		// Tapping the uncovered holder and confirming removes the first player. Its line goes
		// blank and group 2 keeps two names.
		line.findViewById(R.id.holder).performClick();
		confirm(change);
		waitFor("removed", () -> change.getString(R.string.remove_success).equals(toast()));
		assertEquals(Arrays.asList("", "曹颖", "袁华", ""), rows(lines, R.id.name));
		change.onBackPressed();
		back(act, change);
		settle(act);
		assertEquals("第2组|曹颖/袁华|曹颖||-", rows(act).get(1));
	}

	@Test
	public void rankListsUnscoredGroupsAsNotQualifiedRetriesAfterAFailureAndToastsWhenEmpty() throws Exception {
		WanmabentengScoreAct act = open();
		RankAct_Wanmabenteng rank = rank(act); // nothing scored: only not qualified groups
		assertEquals(Arrays.asList("-|唐明/冯刚/董洁/萧然|", "-|程龙/曹颖/袁华|", "-|邓超/许晴|", "-|傅强/沈月|"),
				rankRows(rank));

		// With the server down the rank screen stays open with load_content shown. After serverUp,
		// reget loads the four rows.
		serverDown();
		RankAct_Wanmabenteng failed = rank(act);
		assertEquals(1, shown(failed, R.id.load_content));
		serverUp();
		reget(failed);
		assertEquals(4, rankRows(failed).size());

		// Deleting ids 4001 to 4011 leaves nothing to rank, so the screen toasts no_rank and
		// finishes.
		for (int id = 4001; id <= 4011; id++) {
			request("player_del.php", "match_id=WM4004&player_id=" + id);
		}
		RankAct_Wanmabenteng empty = rank(act);
		assertEquals(act.getString(R.string.no_rank), toast());
		assertTrue(empty.isFinishing());
	}

	// ---- helpers ----

	private WanmabentengScoreAct open() {
		// Round 402, the current one, is the second round, so two cached rounds mean the screen is
		// ready.
		return open(2);
	}

	/** Logs in as w1 and opens the score screen that LoginAct starts; waits for the rounds up to the current one. */
	private WanmabentengScoreAct open(int rounds) {
		WanmabentengScoreAct act = scoreScreen("WM4004", "w1", "111", WanmabentengScoreAct.class);
		// The cache size counts the rounds loaded so far. Waiting on it keeps reads of earlier
		// rounds from racing their fetch.
		waitFor("earlier rounds", () -> DataChangeReceiverForGroupScoreOfMain.mPlayersCache.size() == rounds);
		return act;
	}

	/** rows of the page shown: group|names|whose turn|score|to-par */
	private static List<String> rows(WanmabentengScoreAct act) {
		ListView page = page(act);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			View row = row(page, i);
			Spanned names = (Spanned) ((TextView) row.findViewById(R.id.player_name)).getText();
			// The turn is the first ForegroundColorSpan in the names text, and the row string
			// repeats the characters under that span.
			ForegroundColorSpan turn = names.getSpans(0, names.length(), ForegroundColorSpan.class)[0];
			rows.add(text(row, R.id.group_name) + "|" + names + "|"
					+ names.subSequence(names.getSpanStart(turn), names.getSpanEnd(turn)) + "|"
					+ text(row, R.id.current_score) + "|" + text(row, R.id.total_score));
		}
		return rows;
	}

	private static String error(WanmabentengScoreAct act, int row) {
		CharSequence error = ((TextView) row(page(act), row).findViewById(R.id.current_score)).getError();
		// Returns null when the score field has no error set, which is the condition the resend
		// wait polls for.
		return error == null ? null : error.toString();
	}

	private ChangePlayerAct_Wanmabenteng changeGroup(WanmabentengScoreAct act, int row) {
		page(act).getChildAt(row).findViewById(R.id.name_content).performClick();
		ChangePlayerAct_Wanmabenteng change;
		synchronized (server) { // the stand-in answers once the screen is laid out (the side bar is sized then)
			change = start(act, ChangePlayerAct_Wanmabenteng.class);
		}
		ListView players = (ListView) change.findViewById(R.id.no_group_player_list);
		// The no-group list is filled by a fetch, so this wait ensures callers see its players.
		waitFor("no group players", () -> players.getAdapter().getCount() > 0);
		return change;
	}

	private RankAct_Wanmabenteng rank(WanmabentengScoreAct act) {
		menu(act, R.id.look);
		RankAct_Wanmabenteng rank = next(act, RankAct_Wanmabenteng.class);
		// Stops on whichever of three ends comes first: finished (nothing to rank), content shown
		// (loaded) or load_content shown (failed).
		waitFor("ranking", () -> rank.isFinishing() || shown(rank, R.id.content) == 1 || shown(rank, R.id.load_content) == 1);
		return rank;
	}

	/** pos|group|total, or [title] for a section header */
	private static List<String> rankRows(RankAct_Wanmabenteng rank) {
		ListView list = (ListView) rank.findViewById(R.id.rank_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// Header rows have no R.id.pos view, which is how they are told apart from ranked
			// rows.
			rows.add(row.findViewById(R.id.pos) == null ? "[" + text(row, R.id.title) + "]"
					: text(row, R.id.pos) + "|" + text(row, R.id.name) + "|" + text(row, R.id.total));
		}
		return rows;
	}

	/** the no-group row whose change button shows */
	private static int selected(ListView players) {
		for (int i = 0; i < players.getAdapter().getCount(); i++) {
			if (row(players, i).findViewById(R.id.change).getVisibility() == View.VISIBLE) {
				return i;
			}
		}
		// Returns -1 when no row shows its change button.
		return -1;
	}

	/** selects a no-group row (-1: the one selected) and taps its button, checking its text */
	private static void pick(ListView players, int i, String button) {
		if (i >= 0) {
			row(players, i).findViewById(R.id.item).performClick();
		}
		View row = row(players, selected(players));
		assertEquals(button, text(row, R.id.change));
		row.findViewById(R.id.change).performClick();
	}
}
