/*
 * Robolectric tests that drive the login screen through match-code checks, the domain picker,
 * login in four scoring modes, QR scanning, the update dialog and the exit prompt, then read back
 * what it stored through Broid's preference and SQLite DAOs. Each test opens a login screen, acts
 * on its views and waits for background work either by polling with waitFor or by joining the
 * worker threads named "broid-http" and "broid-download". The private helpers at the end wrap
 * those waits. check types a code and waits for the answer, started waits for a launched intent,
 * and awaitUpdate finds the update dialog that belongs to one given login screen. The @After hook
 * joins the HTTP threads so that a request begun in one test does not finish inside the next.
 */
package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elrirel.qrcodescan.MipcaActivityCapture;
import cn.elrirel.qrcodescan.widget.TopMenuWidget;
import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.HoleScoreAct;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.ThirdScoreAct;
import cn.elrirel.wifigolfscorer.act.WanmabentengScoreAct;
import cn.elrirel.wifigolfscorer.storage.Group;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.widget.AlertSelectStringAct;
import cn.elrirel.wifigolfscorer.widget.BottomMenuWidget;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvelin.golf.R;
import com.sydazo.broid.Broid;
import com.sydazo.broid.apkupdate.UpdateAct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class LoginActTest extends ScorerTestCase {

	// ---- match code, domain ----

	@Test
	public void leavingTheCodeShowsTheMatchName() {
		LoginAct login = openLogin();
		// check returns the message once it stops showing the verifying text. A valid code shows
		// the match name, drawn in dark grey.
		assertEquals("分组记分公开赛", check(login, "GC1001"));
		assertEquals(color(R.color.text_dark_grey), message(login).getCurrentTextColor());
	}

	@Test
	public void codeErrorsShowInRedAndAnEmptyCodeToasts() throws Exception {
		LoginAct login = openLogin();
		// An unknown, an ended and a not-yet-started code each give their own message, and error
		// messages are drawn in red.
		assertEquals(str(R.string.error_match_code), check(login, "XX0000"));
		assertEquals(color(R.color.text_red), message(login).getCurrentTextColor());
		assertEquals(str(R.string.error_match_end), check(login, "EN6006"));
		assertEquals(str(R.string.error_match_start), check(login, "NS7007"));
		// Clearing the code and moving focus away gives the empty-code toast instead of a message.
		type(login, R.id.matchCode, "");
		login.findViewById(R.id.username).requestFocus();
		assertEquals(str(R.string.empty_match_code), toast());
		// Once the server is down, even a valid code reports a network error.
		serverDown();
		assertEquals(str(R.string.error_network), check(login, "GC1001"));
	}

	@Test
	public void theChosenDomainIsShownAndUsed() {
		LoginAct login = openLogin();
		assertEquals(Common.DOMAIN_FIRST, text(login, R.id.domain));
		login.findViewById(R.id.domain).performClick();
		// Clicking the domain opens the string picker with the three domains in order, passed in
		// the "strings" extra.
		AlertSelectStringAct select = start(login, AlertSelectStringAct.class);
		assertEquals(Arrays.asList(Common.DOMAIN_FIRST, Common.DOMAIN_SECOND, Common.DOMAIN_THIRD),
				select.getIntent().getStringArrayListExtra("strings"));
		ListView list = (ListView) select.findViewById(R.id.alert_list);
		// Position 2 is the third entry, DOMAIN_THIRD.
		list.performItemClick(null, 2, 2);
		back(login, select);
		assertEquals(Common.DOMAIN_THIRD, text(login, R.id.domain));
		check(login, "GC1001");
		// A checked code is stored as a MatchCode row whose url is the domain chosen at that
		// moment.
		assertEquals(Common.DOMAIN_THIRD, Broid.getSQLiteDao(MatchCode.class).get().get(0).url);
	}

	// ---- login ----

	@Test
	public void loginInMode1OpensGroupScoreWithTheGroupsPlayers() {
		// loginTo is given the code, user name, password and the screen expected to open. Mode 1
		// saves group 101, start hole "1", maxno 4, four players 1001–1004 in order and 18 holes.
		LoginAct login = loginTo("GC1001", "g1", "111", GroupScoreAct.class);
		Intent intent = started(login);
		assertEquals(GroupScoreAct.class.getName(), intent.getComponent().getClassName());
		// Login closes itself after starting the scoring screen.
		assertTrue(login.isFinishing());
		Preference p = Broid.getPreferencesDao(Preference.class).get();
		assertEquals(1, p.pdaMode);
		assertEquals("g1", p.username);
		assertEquals("101", p.gpid);
		assertEquals("1", p.starthole);
		assertEquals(4, p.maxno);
		assertEquals("分组记分公开赛", p.matchName);
		assertEquals("GC1001", Broid.getSQLiteDao(MatchCode.class).getByKey(p.matchCodeId).code);
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), ids(Broid.getSQLiteDao(Player.class).get()));
		assertEquals(18, Broid.getSQLiteDao(Hole.class).get().size());
	}

	@Test
	public void loginInMode2And3SavesTheGroupsThenOpensTheirScreens() {
		// In mode 2 the start hole is "5", and the first stored hole has id 5.
		LoginAct login = loginTo("HS2002", "h5", "555", HoleScoreAct.class);
		assertEquals(HoleScoreAct.class.getName(), started(login).getComponent().getClassName());
		Preference p = Broid.getPreferencesDao(Preference.class).get();
		assertEquals(2, p.pdaMode);
		assertEquals("5", p.starthole);
		ArrayList<Group> groups = Broid.getSQLiteDao(Group.class).get();
		// Two groups are saved, and the sixth player belongs to the second group, 202.
		assertEquals(2, groups.size());
		assertEquals("202", groups.get(1).id);
		ArrayList<Player> players = Broid.getSQLiteDao(Player.class).get();
		assertEquals(6, players.size());
		assertEquals("202", players.get(5).groupid);
		assertEquals(5, Broid.getSQLiteDao(Hole.class).get().get(0).id);

		// A second login in the same test expects TC3003's group, player and three holes to be
		// what the DAOs return first. The exact hole count of 3 means the rows from the previous
		// login are gone.
		login = loginTo("TC3003", "c2", "222", ThirdScoreAct.class);
		assertEquals(ThirdScoreAct.class.getName(), started(login).getComponent().getClassName());
		assertEquals(3, Broid.getPreferencesDao(Preference.class).get().pdaMode);
		assertEquals("301", Broid.getSQLiteDao(Group.class).get().get(0).id);
		assertEquals("3001", Broid.getSQLiteDao(Player.class).get().get(0).id);
		assertEquals(3, Broid.getSQLiteDao(Hole.class).get().size());
	}

	@Test
	public void loginInMode4MergesEachGroupIntoOneLine() {
		// Mode 4 stores one Player row per group. Its id joins the members' ids with commas, line
		// joins their numbers, and name joins four names with "/". Groups of 4, 3, 2 and 2 players
		// give four rows.
		LoginAct login = loginTo("WM4004", "w1", "111", WanmabentengScoreAct.class);
		assertEquals(WanmabentengScoreAct.class.getName(), started(login).getComponent().getClassName());
		assertEquals("411", Broid.getPreferencesDao(Preference.class).get().gpid);
		ArrayList<Player> players = Broid.getSQLiteDao(Player.class).get();
		assertEquals(Arrays.asList("4001,4002,4003,4004", "4005,4006,4007", "4008,4009", "4010,4011"), ids(players));
		assertEquals("1,2,3,4", players.get(0).line);
		assertEquals(4, players.get(0).name.split("/").length);
		ArrayList<Hole> holes = Broid.getSQLiteDao(Hole.class).get();
		assertEquals(4, holes.size());
		assertEquals("402", holes.get(1).round);
	}

	@Test
	public void loginErrorsToast() {
		LoginAct login = openLogin();
		// login fills domain, code, user name and password and submits. Each empty field gives its
		// own toast.
		login(login, Common.DOMAIN_FIRST, "GC1001", "", "111");
		assertEquals(str(R.string.empty_username), toast());
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "");
		assertEquals(str(R.string.empty_password), toast());
		login(login, Common.DOMAIN_FIRST, "", "g1", "111");
		assertEquals(str(R.string.empty_match_code), toast());
		login(login, Common.DOMAIN_FIRST, "GC1001", "g9", "111");
		// Wrong user names and passwords are only known after the server answers, so these toasts
		// are awaited rather than read at once.
		awaitToast(str(R.string.error_username));
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "999");
		awaitToast(str(R.string.error_password));
		// None of the failed logins starts a screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aCodeCorrectedAfterAWrongOneLogsIn() {
		LoginAct login = openLogin();
		type(login, R.id.username, "g1");
		type(login, R.id.password, "111");
		// A failed check comes first. The login click must then use the corrected code and not the
		// earlier error.
		check(login, "XX0000");
		type(login, R.id.matchCode, "GC1001");
		login.findViewById(R.id.login).performClick();
		assertEquals(GroupScoreAct.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void cancellingTheLoadingDialogStopsTheLogin() {
		LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "111");
		// Submitting shows a LoadingDialog, and cancelling it must drop the login that is in
		// flight.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog);
		assertTrue(loading.isShowing());
		loading.cancel();
		// Joining the HTTP threads makes sure the cancelled request has ended before the test
		// asserts that no screen started.
		awaitThreads("broid-http");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		check(login, "GC1001"); // checking the code again does not log in
		awaitThreads("broid-http");
		// The later code check finishes without starting any screen, so the cancelled login is not
		// resumed.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- scan ----

	@Test
	public void scanningDomainDotCodeFillsDomainAndCode() throws Exception {
		LoginAct login = openLogin();
		// Scanned text of the form domain + "." + code is split at the dot into the domain and
		// code fields.
		scan(login, R.id.scanner, Common.DOMAIN_SECOND + ".GC1001");
		assertEquals(Common.DOMAIN_SECOND, text(login, R.id.domain));
		assertEquals("GC1001", text(login, R.id.matchCode));
		login.findViewById(R.id.username).requestFocus();
		// Moving focus off the code field starts the check. The match row is then stored under the
		// scanned domain.
		awaitMessage(login, "分组记分公开赛");
		assertEquals(Common.DOMAIN_SECOND, Broid.getSQLiteDao(MatchCode.class).get().get(0).url);
	}

	@Test
	public void scanningAPlayerCodeWithALocationCreatesAPersonalMatch() throws Exception {
		// A GPS fix at 31.25, 121.5, stamped with the current time, is set as the last known
		// location for the screen to read.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.25);
		location.setLongitude(121.5);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		final LoginAct login = openLogin();
		// A "wifigolf_" player code makes the screen create a personal match whose code begins
		// with "PM". This happens in the background, so the test polls for it.
		scan(login, R.id.scanner, "wifigolf_1001");
		waitFor("personal match code", new Callable<Boolean>() {
			public Boolean call() {
				return text(login, R.id.matchCode).startsWith("PM");
			}
		});
		assertEquals(Common.DOMAIN_FIRST, text(login, R.id.domain));
		login.findViewById(R.id.username).requestFocus();
		// The message combines the player's name, the match kind and the coordinates.
		awaitMessage(login, "张伟 个人赛 (31.25, 121.5)");
	}

	@Test
	public void scanningAPlayerCodeWithNoLocationToasts() throws Exception {
		LoginAct login = openLogin();
		// With no last known location the scan only toasts, and the code field stays empty.
		scan(login, R.id.scanner, "wifigolf_1001");
		assertEquals(str(R.string.no_location), toast());
		assertEquals("", text(login, R.id.matchCode));
	}

	@Test
	public void scanningFromAPhotoGoesThroughTheScannersMenu() throws Exception {
		LoginAct login = openLogin();
		// The scanner button opens MipcaActivityCapture. The photo entry of its top menu then
		// starts an ACTION_GET_CONTENT picker.
		login.findViewById(R.id.scanner).performClick();
		MipcaActivityCapture capture = next(login, MipcaActivityCapture.class);
		capture.findViewById(R.id.menu_btn).performClick();
		answer(capture, TopMenuWidget.class, R.id.photo);
		Intent pick = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A real QR image is written to the cache directory and returned as the picked file, so
		// the capture screen has to decode it.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		ImageIO.write(qrImage(Common.DOMAIN_THIRD + ".TC3003"), "png", png);
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The capture screen answers RESULT_OK, and back hands that result to the login screen,
		// which fills the domain and code.
		back(login, capture);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals(Common.DOMAIN_THIRD, text(login, R.id.domain));
		assertEquals("TC3003", text(login, R.id.matchCode));
	}

	// ---- update ----

	@Test
	public void updateShowsTheNotesDownloadsAndAsksToInstall() throws Exception {
		LoginAct login = openLogin();
		// The update dialog appears by itself after the login screen opens, showing the release
		// notes in its content view.
		UpdateAct update = awaitUpdate(login);
		assertEquals("1. 新增万马奔腾记分\n2. 修正若干问题", text(update, R.id.content));
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"broidLocal/WifiGolfScorer-2.apk");
		// Signing the archive with the app's own key "0a0b" lets the download go on to install.
		signed(apk, "0a0b");
		synchronized (server) { // the stand-in answers nothing until stop is pressed
			update.findViewById(R.id.yes).performClick();
			update.findViewById(R.id.stop).performClick();
		}
		// After stop, the bar already knows the 6144-byte size, yet it shows no progress and no
		// file is left.
		awaitThreads("broid-download");
		ProgressBar progress = (ProgressBar) update.findViewById(R.id.progress);
		assertEquals(6144, progress.getMax());
		assertEquals(0, progress.getProgress());
		assertFalse(apk.exists());
		// start downloads again from the beginning. On completion an ACTION_VIEW intent carries
		// the apk MIME type and the file URI, and the bar shows 100%.
		update.findViewById(R.id.start).performClick();
		Intent install = started(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("100%", text(update, R.id.download_percent));
		assertEquals(6144, apk.length());
		new FileOutputStream(apk).close(); // a spoilt download
		// redownload replaces the emptied file with the full 6144 bytes and offers the install
		// again.
		update.findViewById(R.id.redownload).performClick();
		assertEquals(Uri.fromFile(apk), started(login).getData());
		assertEquals(6144, apk.length());
		login = openLogin(); // downloaded already: installs at once
		Dialog again = awaitUpdate(login);
		// With the file already present, the yes button reads install and starts the install
		// intent straight away.
		assertEquals(str(R.string.install), text(again, R.id.yes));
		again.findViewById(R.id.yes).performClick();
		assertEquals(Uri.fromFile(apk), shadowOf(login).getNextStartedActivity().getData());
	}

	@Test
	public void anUpdateSignedByAnotherKeyIsDeletedNotInstalled() {
		LoginAct login = openLogin();
		UpdateAct update = awaitUpdate(login);
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"broidLocal/WifiGolfScorer-2.apk");
		// The archive reports a key other than the app's, so after a complete download nothing is
		// installed and the file is deleted.
		signed(apk, "0c0d");
		update.findViewById(R.id.yes).performClick();
		awaitThreads("broid-download");
		// idle runs the main looper, so the handling posted after the download has happened before
		// the asserts.
		idle();
		assertEquals("100%", text(update, R.id.download_percent));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void noUpdateShowsWhenTheVersionIsTheLatest() {
		// With the version code set to "2", the check ends without an update dialog.
		Broid.mVersionCode = "2";
		LoginAct login = openLogin();
		// The join comes before the assert, otherwise a null from update could only mean the check
		// had not answered yet.
		awaitThreads("broid-http");
		assertNull(update(login));
	}

	// ---- exit ----

	@Test
	public void backAsksToExitAndConfirmingCloses() {
		LoginAct login = openLogin();
		login.onBackPressed();
		// The first back press shows a BottomMenuWidget. The value answer gives for its cancel
		// button is the exit prompt, and cancelling leaves the screen open.
		assertEquals(str(R.string.exit_app), answer(login, BottomMenuWidget.class, R.id.button_cancel));
		assertFalse(login.isFinishing());
		login.onBackPressed();
		// A second back press followed by confirm finishes the screen.
		confirm(login);
		assertTrue(login.isFinishing());
	}

	// ---- helpers ----

	/** Lets the requests still running end here (the update check of every login screen), not in the next test. */
	@After
	public void endRequests() {
		awaitThreads("broid-http");
	}

	/** Types the code, leaves the field and returns the message once init.php answered. */
	private static String check(final LoginAct login, String code) {
		type(login, R.id.matchCode, code);
		// Losing focus on the code field is what starts the check.
		login.findViewById(R.id.username).requestFocus();
		waitFor("init.php", new Callable<Boolean>() {
			public Boolean call() {
				// Any text other than the verifying one counts as the answer, so error messages
				// are returned as well.
				return !str(R.string.verifying).equals(message(login).getText().toString());
			}
		});
		return message(login).getText().toString();
	}

	/** The app is signed with "0a0b"; the device reads the downloaded apk as signed with key. */
	private static void signed(File apk, String key) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The installed package's signatures are set to "0a0b", which is the key the update is
		// compared against.
		pm.getInternalMutablePackageInfo("com.ixvelin.golf").signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.ixvelin.golf";
		archive.signatures = new Signature[] { new Signature(key) };
		// The archive info is registered for this exact path, so only the file at that path reads
		// as signed with key.
		pm.setPackageArchiveInfo(apk.getPath(), archive);
	}

	/**
	 * peek leaves the intent in place while polling, and get then consumes it, so a later call
	 * sees the next started intent.
	 */
	private static Intent started(final Activity from) {
		waitFor("started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(from).getNextStartedActivity();
	}

	private static BufferedImage qrImage(String text) throws Exception {
		// Each QR module that is set becomes a black pixel (0) and each clear one a white pixel
		// (0xffffff) in a 300×300 RGB image.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				image.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
			}
		}
		return image;
	}

	/** The update dialog the login screen shows (none if the check has ended without one). */
	private static UpdateAct update(LoginAct login) {
		// Only dialogs whose base context is this login screen match, so one shown for an earlier
		// login screen in the same test is skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof UpdateAct && ((ContextWrapper) d.getContext()).getBaseContext() == login) {
				return (UpdateAct) d;
			}
		}
		return null;
	}

	private static UpdateAct awaitUpdate(final LoginAct login) {
		// Polls until the dialog is shown, then looks it up once more to return it.
		waitFor("update dialog", new Callable<Boolean>() {
			public Boolean call() {
				return update(login) != null;
			}
		});
		return update(login);
	}

	private static void awaitMessage(final LoginAct login, final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				// The message must equal the text exactly, not merely contain it.
				return text.equals(message(login).getText().toString());
			}
		});
	}

	private static ArrayList<String> ids(ArrayList<Player> players) {
		// Ids come out in the order the DAO returns the players.
		ArrayList<String> ids = new ArrayList<String>();
		for (Player p : players) {
			ids.add(p.id);
		}
		return ids;
	}

	private static TextView message(LoginAct login) {
		return (TextView) login.findViewById(R.id.message);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}
}
