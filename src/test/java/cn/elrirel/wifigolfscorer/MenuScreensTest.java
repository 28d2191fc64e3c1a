/*
 * Robolectric tests for the screens opened from the group scoring screen's menu: ranking,
 * hole-by-hole card, accumulated points with player QR codes, referee call and about. Further
 * tests cover the ranking's sort order and what happens when the server fails or has no data. Most
 * tests start from groupScore() and menu(...), follow the started screen with next(...), and poll
 * with waitFor until shown(...) reports a panel. Rows of the pinned header list and of the main
 * list are compared as space-joined field texts via rows(...). One test builds RankAct straight
 * from an intent pointed at its own loopback HttpServer, which returns a crafted score_all.php
 * reply. Another builds the three screens for a match or player that has no data.
 */
package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.elrirel.wifigolfscorer.act.AboutAct;
import cn.elrirel.wifigolfscorer.act.AccumulatePointsAct;
import cn.elrirel.wifigolfscorer.act.CallAct;
import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.HoleByHoleAct;
import cn.elrirel.wifigolfscorer.act.QrCodeAct;
import cn.elrirel.wifigolfscorer.act.RankAct;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvelin.golf.R;
import com.sun.net.httpserver.HttpServer;
import com.sydazo.broid.Broid;
import com.sydazo.broid.storage.PreferencesDao;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MenuScreensTest extends ScorerTestCase {

	@Test
	public void rankShowsGroupRowsThenSortedRowsAndOpensHoleByHole() throws Exception {
		// Each seed line's trailing comment is the to-par value the ranking is expected to show
		// for that player.
		seed("GC1001", 1101, 1005, 10, 3); // -1
		seed("GC1001", 1101, 1001, 1, 4); // 0
		seed("GC1001", 1101, 1008, 1, 4); // 0, in no group
		seed("GC1001", 1101, 1002, 1, 5); // +1
		seed("GC1001", 1101, 1002, 2, 99); // ignored hole
		GroupScoreAct act = groupScore();
		menu(act, R.id.look);
		RankAct rank = next(act, RankAct.class);
		waitFor("ranking", () -> shown(rank, R.id.content) == 1);
		ListView pinned = (ListView) rank.findViewById(R.id.header_listview);
		ListView rest = (ListView) rank.findViewById(R.id.rank_listView);
		// Rows read as position, name, holes played and to-par. Players without scores show only
		// their name. Equal scores share a "T" position, and the next place skips: two players on
		// 0 are T2, and +1 is 4.
		assertEquals(Arrays.asList("T2 张伟 1 0", "4 李娜 1 1", " 王芳  ", " Tom Lee  "),
				rows(pinned, R.id.pos, R.id.name, R.id.thru, R.id.topar));
		// The full list puts scored players in to-par order ahead of the unscored ones.
		assertEquals(Arrays.asList("1 刘洋 1 -1", "T2 张伟 1 0", "T2 赵敏 1 0", "4 李娜 1 1", " 陈静  ", " Tom Lee  ",
				" 王芳  ", " 杨磊  "), rows(rest, R.id.pos, R.id.name, R.id.thru, R.id.topar));
		// Only the last pinned row shows its R.id.view.
		assertEquals(View.VISIBLE, row(pinned, 3).findViewById(R.id.view).getVisibility());
		assertEquals(View.GONE, row(pinned, 2).findViewById(R.id.view).getVisibility());
		// zebra rows go on from the pinned rows into the list (4 pinned: the list starts white)
		int grey = rank.getResources().getColor(R.color.text_grey);
		assertEquals(grey, color(row(pinned, 1)));
		assertEquals(0xFFFFFFFF, color(row(rest, 0)));
		assertEquals(grey, color(row(rest, 1)));

		// Tapping the name in pinned row 1 opens the hole-by-hole card for that player.
		row(pinned, 1).findViewById(R.id.name).performClick();
		HoleByHoleAct holes = next(rank, HoleByHoleAct.class);
		waitFor("hole by hole", () -> shown(holes, R.id.content) == 1);
		View card = holes.getWindow().getDecorView();
		// Hole 1 shows the 5 strokes. Holes 2 and 3 together read "-", so the 99 seeded on hole 2
		// does not appear.
		assertEquals("李娜 1 5 -", text(card, R.id.name) + " " + text(card, R.id.topar) + " " + text(card, R.id.hole1)
				+ " " + text(card, R.id.hole2) + text(card, R.id.hole3));
		// Out and total are both 5, and in is empty.
		assertEquals("5  5", text(card, R.id.out) + " " + text(card, R.id.in) + " " + text(card, R.id.total));
	}

	@Test
	public void accumulateShowsGroupAboveOthersAndQrCodeOfAGroupPlayer() throws Exception {
		GroupScoreAct act = groupScore();
		menu(act, R.id.accumulate);
		AccumulatePointsAct points = next(act, AccumulatePointsAct.class);
		waitFor("points", () -> shown(points, R.id.content) == 1);
		ListView group = (ListView) points.findViewById(R.id.header_listview);
		ListView others = (ListView) points.findViewById(R.id.other_listView);
		// Ranks run across both lists. 150 is 1, 120 is 2, the two 95s share 3 with no "T", and 75
		// is 5, so place 4 is skipped.
		assertEquals(Arrays.asList("2 张伟 120", "3 李娜 95", "3 王芳 95", "6 Tom Lee 60"),
				rows(group, R.id.pos, R.id.name, R.id.point));
		assertEquals(Arrays.asList("1 刘洋 150", "5 赵敏 75", "7 陈静 40", "8 Anna Wu 20"),
				rows(others, R.id.pos, R.id.name, R.id.point));
		int grey = points.getResources().getColor(R.color.text_grey);
		assertEquals(grey, color(row(group, 1)));
		assertEquals(0xFFFFFFFF, color(row(others, 0)));
		assertEquals(View.VISIBLE, row(group, 3).findViewById(R.id.view).getVisibility());

		String bind = "http://www.scoring-service.example/home/mobile/Weixin/Bind/index.html?clubApp=SAMPLECLUB&plid=";
		// The QR button of row 2, and also a tap on the name in row 0, show a QR dialog whose code
		// is the bind address followed by that player's id.
		row(group, 2).findViewById(R.id.qr_code_image).performClick();
		assertEquals("王芳 " + bind + "1003", qrCode());
		row(group, 0).findViewById(R.id.name).performClick();
		assertEquals("张伟 " + bind + "1001", qrCode());
	}

	@Test
	public void callSendsHoleAndPlaceWithTheGroupToTheRefereeSetting() throws Exception {
		GroupScoreAct act = groupScore();
		PreferencesDao<Preference> prefs = Broid.getPreferencesDao(Preference.class);
		Preference preference = prefs.get();
		// The referee setting is pointed at the test server's port on 127.0.0.1.
		preference.ip = "127.0.0.1:" + server.port();
		prefs.save(preference);
		menu(act, R.id.call);
		CallAct call = next(act, CallAct.class);
		ViewPager pager = (ViewPager) call.findViewById(R.id.hole);
		// The pager has six pages, each holding three hole buttons.
		assertEquals(6, pager.getAdapter().getCount());
		View page = pager.getChildAt(0);
		assertEquals("HOLE\n1 HOLE\n2 HOLE\n3", text(page, R.id.left_btn) + " " + text(page, R.id.mid_btn) + " "
				+ text(page, R.id.right_btn));
		View screen = call.getWindow().getDecorView();
		assertEquals(call.getString(R.string.current_choose) + "HOLE 1  发球台", text(screen, R.id.note));
		// Tapping the middle button on page 0 picks hole 2, and the fairway button sets the place.
		page.findViewById(R.id.mid_btn).performClick();
		call.findViewById(R.id.fairway).performClick();
		assertEquals(call.getString(R.string.current_choose) + "HOLE 2  球道", text(screen, R.id.note));

		// only the setting (127.0.0.1, not proxied) can reach the stand-in: other hosts go to a dead proxy
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The proxy port is saved so it can be restored afterwards.
		String proxyPort = System.getProperty("http.proxyPort");
		try (ServerSocket dead = new ServerSocket(0)) {
			// The socket is bound to a free port and closed at once, so nothing listens there and
			// any proxied request fails.
			System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
		}
		// Standard output is captured as UTF-8 so the printed call can be checked.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			call.findViewById(R.id.call).performClick();
			assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
			// The call screen finishes itself once the call has been sent.
			waitFor("call sent", call::isFinishing);
		} finally {
			System.setOut(out);
			System.setProperty("http.proxyPort", proxyPort);
		}
		// The printed line carries the call number, hole, place, and the group number with its
		// players' names.
		assertTrue(printed.toString("UTF-8"),
				printed.toString("UTF-8").contains("REFEREE CALL #1 hole=2 place=球道 group=1-张伟,李娜,王芳,Tom Lee"));
	}

	@Test
	public void aCallThatFailsIsToldAndTheCallScreenStaysToSendAgain() {
		GroupScoreAct act = groupScore();
		menu(act, R.id.call);
		CallAct call = next(act, CallAct.class);
		// After the server goes down, the call only toasts a network error and the call screen
		// stays open.
		serverDown();
		call.findViewById(R.id.call).performClick();
		awaitToast(str(R.string.error_network));
		assertFalse(call.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndAnswerOfUpdateCheck() {
		GroupScoreAct act = groupScore();
		AboutAct about = next(menu(act, R.id.about), AboutAct.class);
		// The about screen shows the version string followed by "1.0".
		assertEquals(about.getString(R.string.version) + "1.0", text(about, R.id.ver));
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) about.getSystemService(Context.CONNECTIVITY_SERVICE));
		// On a mobile connection the check answers error_no_wifi. On Wi-Fi it answers no_update.
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		checkUpdate(about, R.string.error_no_wifi);
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		checkUpdate(about, R.string.no_update);
		about.findViewById(R.id.feedback).performClick();
		// Tapping feedback writes exactly one log entry under the "FeedbackAgent" tag.
		assertEquals(1, ShadowLog.getLogsForTag("FeedbackAgent").size());
	}

	@Test
	public void rankSortsByPositionThenWithdrawnAndTheLikeThenUnplaced() throws Exception {
		// score_all.php as the real server answers with withdrawn (WD), disqualified (DQ) etc.; A is pinned
		String[] given = { "T3", "A", "NS", "B", "", "C", "WD", "D", "T3", "E", "1", "F", "DQ", "G", "T3", "H", "MC", "I",
				"T3", "A", "RTD", "J", "2", "K", "", "Bo" };
		// Each pair in given becomes one player, whose id is the pair's even index and whose value
		// is [position, name, "", ""]. The first pair, for example, gives
		// {"id":"0","value":["T3","A","",""]}.
		String reply = "{\"lineno\":1,\"player\":[";
		for (int i = 0; i < given.length; i += 2) {
			reply += (i == 0 ? "" : ",") + "{\"id\":\"" + i + "\",\"value\":[\"" + given[i] + "\",\"" + given[i + 1]
					+ "\",\"\",\"\"]}";
		}
		byte[] body = (reply + "]}").getBytes("UTF-8");
		// Bound to the loopback on a free port, the server answers every path with the same 200
		// body.
		HttpServer canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		canned.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		canned.start();
		try {
			RankAct rank = Robolectric.buildActivity(RankAct.class, new Intent(RuntimeEnvironment.getApplication(),
					RankAct.class).putExtra("match id", "GC1001").putExtra("round id", "1101").putExtra("group id", "101")
					.putExtra("matchcode url", "127.0.0.1:" + canned.getAddress().getPort())).setup().get();
			waitFor("ranking", () -> shown(rank, R.id.content) == 1);
			assertEquals(Arrays.asList("T3 A"), rows((ListView) rank.findViewById(R.id.header_listview), R.id.pos, R.id.name));
			// Numbered places come first in ascending order, with the T3 ties appearing as E, H,
			// A. Then WD, DQ, RTD, MC and NS follow, and the blank positions come last.
			assertEquals(Arrays.asList("1 F", "2 K", "T3 E", "T3 H", "T3 A", "WD D", "DQ G", "RTD J", "MC I", "NS B", " Bo",
					" C"), rows((ListView) rank.findViewById(R.id.rank_listView), R.id.pos, R.id.name));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			canned.stop(0);
		}
	}

	@Test
	public void rankHoleByHoleAndPointsOfferRetryWhenTheServerFails() throws Exception {
		GroupScoreAct act = groupScore();
		menu(act, R.id.look);
		RankAct rank = next(act, RankAct.class);
		waitFor("ranking", () -> shown(rank, R.id.content) == 1);
		// With the server down, the hole-by-hole card, a second ranking and the points screen each
		// show the retry panel load_content.
		serverDown();
		row((ListView) rank.findViewById(R.id.header_listview), 1).findViewById(R.id.name).performClick();
		HoleByHoleAct holes = next(rank, HoleByHoleAct.class);
		menu(act, R.id.look);
		RankAct rank2 = next(act, RankAct.class);
		menu(act, R.id.accumulate);
		List<Activity> screens = Arrays.asList(holes, rank2, next(act, AccumulatePointsAct.class));
		for (Activity screen : screens) {
			waitFor("retry panel", () -> shown(screen, R.id.load_content) == 1);
		}
		serverUp();
		for (Activity screen : screens) {
			// Once the server is back, retrying on each screen loads it, and the card then shows
			// the tapped player's name.
			reget(screen);
		}
		assertEquals("李娜", text(screens.get(0), R.id.name));
	}

	@Test
	public void noRankingNoPointsAndNoHoleByHoleCloseWithAToast() {
		// A match code with no ranking or points, and a player id with no holes, each make the
		// screen close itself with its own toast.
		Intent rank = new Intent(RuntimeEnvironment.getApplication(), RankAct.class).putExtra("match id", "XX0000")
				.putExtra("round id", "1101").putExtra("group id", "101").putExtra("matchcode url", Common.DOMAIN_FIRST);
		closesWithToast(Robolectric.buildActivity(RankAct.class, rank).setup().get(), R.string.no_rank);
		Intent points = new Intent(RuntimeEnvironment.getApplication(), AccumulatePointsAct.class)
				.putExtra("match id", "XX0000").putExtra("group id", "101");
		closesWithToast(Robolectric.buildActivity(AccumulatePointsAct.class, points).setup().get(), R.string.no_accumulate);
		Intent holes = new Intent(RuntimeEnvironment.getApplication(), HoleByHoleAct.class).putExtra("match id", "GC1001")
				.putExtra("round id", "1101").putExtra("player id", "9999")
				.putExtra("matchcode url", Common.DOMAIN_FIRST);
		closesWithToast(Robolectric.buildActivity(HoleByHoleAct.class, holes).setup().get(),
				R.string.error_hole_by_hole_none);
	}

	// ---- helpers ----

	private static int color(View row) {
		// The zebra colour is read from the background ColorDrawable of the row's position cell.
		return ((ColorDrawable) row.findViewById(R.id.pos).getBackground()).getColor();
	}

	/** the name and the decoded QR image of the QR dialog on show */
	private static String qrCode() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof QrCodeAct && dialog.isShowing());
		Bitmap image = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv2dcode)).getDrawable()).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		// The bitmap is read as ARGB ints and decoded with ZXing's QR reader.
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		// The dialog is dismissed before returning, so the next QR check reads a newly shown
		// dialog.
		dialog.dismiss();
		return text(dialog.getWindow().getDecorView(), R.id.name) + " " + url;
	}

	/** taps check: the loading dialog shows until the update stand-in answers with the given toast */
	private static void checkUpdate(AboutAct about, int answer) {
		about.findViewById(R.id.check).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		// idle runs the main looper so the update answer is handled and the loading dialog is
		// dismissed.
		idle();
		assertFalse(loading.isShowing());
		assertEquals(about.getString(answer), toast());
	}

	private static void closesWithToast(Activity act, int message) {
		// Waits for the screen to finish, then compares the latest toast with the expected
		// message.
		waitFor("toast", act::isFinishing);
		assertEquals(act.getString(message), toast());
	}
}
