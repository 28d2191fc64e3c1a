/*
 * Robolectric tests for the screen that changes, inserts or removes the player on one line of a
 * score screen. Each test builds a score screen through the base class, taps a line's name to open
 * ChangePlayerAct, acts there and goes back, then checks the score screen's names. The first group
 * covers the normal jobs, and the second covers the branches where a scan, a second confirmation
 * or the server's answer leads elsewhere. The helpers at the end find rows by adapter position and
 * turn checks into Callables for waitFor.
 */
package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrirel.wifigolfscorer.act.AddPlayerAct;
import cn.elrirel.wifigolfscorer.act.ChangePlayerAct;
import cn.elrirel.wifigolfscorer.act.ChangePlayerAct_Wanmabenteng;
import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.HoleScoreAct;
import cn.elrirel.wifigolfscorer.act.ThirdScoreAct;
import cn.elrirel.wifigolfscorer.act.WanmabentengScoreAct;
import cn.elrirel.wifigolfscorer.json.NoGroupPlayerVo;

import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Changing players of an OTH match (ChangePlayerAct, AddPlayerAct), opened from the score screens. */
public class ChangePlayerActTest extends ScorerTestCase {

	// ---- jobs ----

	@Test
	@Config(qualifiers = "h320dp")
	public void noGroupPlayersUnderTheirLettersAndTheSideBarJumps() {
		// Uses a short screen, so jumping to the last letter has to scroll the list.
		ChangePlayerAct c = open(groupScore(), 0);
		assertEquals(Arrays.asList("Anna Wu", "黄勇", "赵敏"), noGroup(c));
		ListView list = (ListView) c.findViewById(R.id.no_group_player_list);
		assertEquals("A", text(list.getChildAt(0), R.id.catalog));
		ViewGroup frame = (ViewGroup) c.findViewById(R.id.listview_fl);
		// The side bar is taken to be the frame's last child.
		View sideBar = frame.getChildAt(frame.getChildCount() - 1);
		View dialog = c.findViewById(R.id.dialog);
		// Touching one pixel above the bar's bottom picks its last letter, which the dialog then
		// shows.
		touch(sideBar, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() - 1);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("Z", text(c, R.id.dialog));
		idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		// Lifting the finger hides the letter dialog again.
		touch(sideBar, MotionEvent.ACTION_UP, 5, sideBar.getHeight() - 1);
		assertEquals(View.INVISIBLE, dialog.getVisibility());
	}

	@Test
	public void searchFiltersByNameCardOrInitialsAndEmptyingRestores() {
		ChangePlayerAct c = open(groupScore(), 0);
		// Matching ignores case and also works on the card code and on name initials.
		type(c, R.id.filter_edit, "ANNA");
		assertEquals(Arrays.asList("Anna Wu"), noGroup(c));
		type(c, R.id.filter_edit, "c1009");
		assertEquals(Arrays.asList("黄勇"), noGroup(c));
		type(c, R.id.filter_edit, "zm");
		assertEquals(Arrays.asList("赵敏"), noGroup(c));
		EditText edit = (EditText) c.findViewById(R.id.filter_edit); // its clear icon empties it
		// A tap inside the right padding, where the clear icon sits.
		touch(edit, MotionEvent.ACTION_UP, edit.getWidth() - edit.getPaddingRight() - 2, edit.getHeight() / 2);
		assertEquals("", edit.getText().toString());
		assertEquals(Arrays.asList("Anna Wu", "黄勇", "赵敏"), noGroup(c));
	}

	@Test
	public void addedPlayerComesBackSelected() {
		GroupScoreAct g = groupScore();
		ChangePlayerAct c = open(g, 0);
		c.findViewById(R.id.add).performClick();
		AddPlayerAct add = next(c, AddPlayerAct.class);
		add.findViewById(R.id.sure).performClick();
		// A missing name toasts at once, while the duplicate-name toast comes later and is
		// therefore awaited.
		assertEquals(c.getString(R.string.error_add_player_no_name), toast());
		type(add, R.id.name_et, "赵敏");
		add.findViewById(R.id.sure).performClick();
		awaitToast(c.getString(R.string.error_add_player_repeat));
		type(add, R.id.name_et, "周杰");
		add.findViewById(R.id.sure).performClick();
		back(c, add);
		// The new player is listed first, selected, and under its own letter.
		assertEquals("周杰", noGroup(c).get(0));
		assertSelected(c, 0);
		assertEquals("Z", text(row(c, 0), R.id.catalog));
		type(c, R.id.filter_edit, "zj");
		assertEquals(Arrays.asList("周杰"), noGroup(c));
		type(c, R.id.filter_edit, "");
		// A freshly opened screen shows the new player last among all four.
		assertEquals(Arrays.asList("Anna Wu", "黄勇", "赵敏", "周杰"), noGroup(open(g, 0))); // on the server's list
	}

	@Test
	public void scannedPlayerIsSelectedAndAnUnknownCodeToasts() {
		ChangePlayerAct c = open(groupScore(), 0);
		// A player code selects the matching row once it shows up, and an unknown code toasts.
		scan(c, R.id.scan_person_btn, "wifigolf_C1009");
		waitFor("scanned player", selected(c, 1));
		scan(c, R.id.scan_person_btn, "wifigolf_C9999");
		awaitToast(c.getString(R.string.error_no_player));
	}

	@Test
	public void changedPlayerTakesTheLineWithItsScores() throws Exception {
		seed("GC1001", 1101, 1008, 1, 3);
		GroupScoreAct g = groupScore();
		ChangePlayerAct c = open(g, 1);
		select(c, 2);
		// The confirmation text names the old player, the change word and the new player.
		assertEquals("李娜 " + c.getString(R.string.change) + " 赵敏", confirm(c));
		back(g, c);
		View row = page(g).getChildAt(1);
		assertEquals("赵敏", text(row, R.id.name));
		assertEquals("3", text(row, R.id.current_score));
		assertEquals("-1", text(row, R.id.total_score));
		// The group shown on the score screen stays the same.
		assertEquals("1", text(g, R.id.group));
		// The replaced player is back among those in no group.
		assertTrue(noGroup(open(g, 0)).contains("李娜"));
	}

	@Test
	public void currentPlayerRemovedAfterConfirming() {
		GroupScoreAct g = groupScore();
		ChangePlayerAct c = open(g, 1);
		swipe(c);
		c.findViewById(R.id.delete).performClick();
		assertEquals(c.getString(R.string.remove) + " 李娜", confirm(c));
		back(g, c);
		// The lines below move up and the last line is left blank.
		assertEquals(Arrays.asList("张伟", "王芳", "Tom Lee", ""), names(g));
	}

	@Test
	public void integrationActivityEnrolsOnceAndIsOffWhenEnrolled() {
		GroupScoreAct g = groupScore();
		// The first line holds a player who is already enrolled, so the button starts disabled.
		waitFor("enrolled player's button off", enrolled(open(g, 0), false)); // 1001 is enrolled
		ChangePlayerAct c = open(g, 1);
		waitFor("button on", enrolled(c, true));
		swipe(c);
		c.findViewById(R.id.add_integration_activity).performClick();
		awaitToast(c.getString(R.string.add_integration_activity_sucess));
		// Enrolling once disables the button, and a reopened screen keeps it off.
		assertFalse(c.findViewById(R.id.add_integration_activity).isEnabled());
		waitFor("button off when opened again", enrolled(open(g, 1), false));
	}

	@Test
	public void backReturnsTheScoreScreenUnchanged() {
		GroupScoreAct g = groupScore();
		ChangePlayerAct c = open(g, 0);
		c.findViewById(R.id.back_btn).performClick();
		// Back finishes the screen without changing the score screen's names or group.
		assertTrue(c.isFinishing());
		back(g, c);
		assertEquals(Arrays.asList("张伟", "李娜", "王芳", "Tom Lee"), names(g));
		assertEquals("1", text(g, R.id.group));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void playerInsertedOnAnEmptyLineShowsOnEachScoreScreen() {
		// Each entry gives a match code, two values passed to scoreScreen, and the score screen
		// class.
		for (Object[] m : new Object[][] { { "GC1001", "g2", "222", GroupScoreAct.class },
				{ "HS2002", "h1", "111", HoleScoreAct.class }, { "TC3003", "c1", "111", ThirdScoreAct.class } }) {
			Activity score = scoreScreen((String) m[0], (String) m[1], (String) m[2], (Class<? extends Activity>) m[3]);
			ChangePlayerAct c = open(score, 3);
			select(c, 0);
			// The fourth line is empty on each screen, so the selected row offers insert instead
			// of change.
			assertEquals(c.getString(R.string.insert), text(row(c, 0), R.id.change));
			String name = noGroupName(c, 0);
			assertEquals(c.getString(R.string.insert) + " " + name, confirm(c));
			back(score, c);
			// Waited for, since the name may show up on the score screen later.
			waitFor(name + " on " + m[0], shows(score, 3, name));
		}
	}

	// ---- faults in the branches the jobs rest on ----

	@Test
	public void playerOfAnotherGroupNeedsASecondConfirmAndLeavesIt() {
		GroupScoreAct g = groupScore();
		ChangePlayerAct c = open(g, 3);
		scan(c, R.id.scan_person_btn, "wifigolf_C1005"); // 刘洋, group 2
		// A player from another group is selected like any other.
		waitFor("scanned player", selected(c, 0));
		row(c, 0).findViewById(R.id.change).performClick();
		assertEquals("Tom Lee " + c.getString(R.string.change) + " 刘洋", confirm(c));
		// A second confirmation warns that the player is already in another group.
		assertEquals(c.getString(R.string.already_other_group), confirm(c));
		back(g, c);
		// Accepting both puts that player on the fourth line.
		assertEquals(Arrays.asList("张伟", "李娜", "王芳", "刘洋"), names(g));
	}

	@Test
	public void qrThatIsNoPlayerCodeToastsOnBothChangeScreens() {
		ChangePlayerAct c = open(groupScore(), 0);
		// A match's QR is not a player code, so it toasts at once.
		scan(c, R.id.scan_person_btn, "www.wifigolf.com/GC1001"); // a match's QR
		assertEquals(c.getString(R.string.error_no_player), toast());
		WanmabentengScoreAct w = scoreScreen("WM4004", "w1", "111", WanmabentengScoreAct.class);
		// Here the change screen is opened from the name_content view of the second line.
		page(w).getChildAt(1).findViewById(R.id.name_content).performClick();
		ChangePlayerAct_Wanmabenteng m = start(w, ChangePlayerAct_Wanmabenteng.class);
		scan(m, R.id.scan_person_btn, "www.wifigolf.com/WM4004");
		assertEquals(c.getString(R.string.error_no_player), toast());
	}

	@Test
	public void failedRemovalKeepsTheScreenAndTheRow() throws Exception {
		GroupScoreAct g = groupScore();
		ChangePlayerAct c = open(g, 1);
		// Removes the player on the server first, so the screen's own removal request fails.
		request("player_del.php", "match_id=GC1001&round_id=1101&player_id=1002"); // taken out meanwhile elsewhere
		swipe(c);
		c.findViewById(R.id.delete).performClick();
		confirm(c);
		waitFor("toast", new Callable<Boolean>() {
			public Boolean call() {
				return toast() != null;
			}
		});
		// After the failure toast the screen stays open, and the score list keeps all four names.
		assertFalse(c.isFinishing());
		assertEquals(Arrays.asList("张伟", "李娜", "王芳", "Tom Lee"), names(g));
	}

	// ---- helpers ----

	private static List<String> names(Activity score) {
		// Only laid-out children are read, so lines off screen are left out.
		ListView page = page(score);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < page.getChildCount(); i++) {
			names.add(text(page.getChildAt(i), R.id.name));
		}
		return names;
	}

	private static Callable<Boolean> shows(final Activity score, final int line, final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// False until the line exists, so waitFor can poll it.
				return names(score).size() > line && name.equals(names(score).get(line));
			}
		};
	}

	/** Taps the name on a line of the score screen and waits for the players in no group. */
	private static ChangePlayerAct open(Activity score, int line) {
		page(score).getChildAt(line).findViewById(R.id.name).performClick();
		final ChangePlayerAct c = next(score, ChangePlayerAct.class);
		// Holds until the no-group list has at least one item, then idle lets the rows lay out.
		waitFor("players in no group", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) c.findViewById(R.id.no_group_player_list)).getCount() > 0;
			}
		});
		idle();
		return c;
	}

	private static NoGroupPlayerVo player(ChangePlayerAct c, int position) {
		return (NoGroupPlayerVo) ((ListView) c.findViewById(R.id.no_group_player_list)).getItemAtPosition(position);
	}

	private static String noGroupName(ChangePlayerAct c, int position) {
		return player(c, position).name;
	}

	private static List<String> noGroup(ChangePlayerAct c) {
		idle();
		List<String> names = new ArrayList<String>();
		// Counts adapter items rather than visible children, so players scrolled out of view are
		// included.
		for (int i = 0; i < ((ListView) c.findViewById(R.id.no_group_player_list)).getCount(); i++) {
			names.add(noGroupName(c, i));
		}
		return names;
	}

	private static View row(ChangePlayerAct c, int position) {
		idle();
		ListView list = (ListView) c.findViewById(R.id.no_group_player_list);
		// Adapter position minus the first visible position gives the child index; a row off
		// screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void select(ChangePlayerAct c, int position) {
		// Tapping the row selects it, and then its change button is pressed.
		row(c, position).findViewById(R.id.item).performClick();
		assertSelected(c, position);
		row(c, position).findViewById(R.id.change).performClick();
	}

	private static Callable<Boolean> selected(final ChangePlayerAct c, final int position) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View row = row(c, position);
				// A row counts as selected when its change button is visible.
				return row != null && row.findViewById(R.id.change).getVisibility() == View.VISIBLE;
			}
		};
	}

	private static void assertSelected(ChangePlayerAct c, int position) {
		try {
			assertTrue(selected(c, position).call());
		} catch (Exception e) {
			// call declares Exception, so failures are rethrown as assertion errors.
			throw new AssertionError(e);
		}
	}

	/** Whether the integration activity button of the current player is on as given (after playerdaily's answer). */
	private static Callable<Boolean> enrolled(final ChangePlayerAct c, final boolean on) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return c.findViewById(R.id.add_integration_activity).isEnabled() == on;
			}
		};
	}

	/** Swipes the current player's line to the left. */
	private static void swipe(ChangePlayerAct c) {
		View list = c.findViewById(R.id.change_player_list);
		// Starts 10 px from the right edge, half way down.
		int y = list.getHeight() / 2, x = list.getWidth() - 10;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			// Each step moves 50 px left with no vertical movement, 250 px in all.
			touch(list, MotionEvent.ACTION_MOVE, x - i * 50, y);
		}
		touch(list, MotionEvent.ACTION_UP, x - 250, y);
		idle();
		int shown = c.findViewById(R.id.holder).getWidth();
		// The swipe counts only when the first row is scrolled by exactly the holder's width.
		assertTrue(shown > 0 && ((ListView) list).getChildAt(0).getScrollX() == shown);
	}
}
