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
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ScoringServer;

public class LoginActTest extends ScorerTestCase {

	// ---- match code, domain ----

	@Test
	public void leavingTheCodeShowsTheMatchName() {
		LoginAct login = openLogin();
		assertEquals("分组记分公开赛", check(login, "GC1001"));
		assertEquals(color(R.color.text_dark_grey), message(login).getCurrentTextColor());
	}

	@Test
	public void codeErrorsShowInRedAndAnEmptyCodeToasts() throws Exception {
		LoginAct login = openLogin();
		assertEquals(str(R.string.error_match_code), check(login, "XX0000"));
		assertEquals(color(R.color.text_red), message(login).getCurrentTextColor());
		assertEquals(str(R.string.error_match_end), check(login, "EN6006"));
		assertEquals(str(R.string.error_match_start), check(login, "NS7007"));
		type(login, R.id.matchCode, "");
		login.findViewById(R.id.username).requestFocus();
		assertEquals(str(R.string.empty_match_code), toast());
		int port = server.port();
		server.stop();
		try {
			assertEquals(str(R.string.error_network), check(login, "GC1001"));
		} finally {
			server = ScoringServer.start("stubs/server/matches.json", port);
		}
	}

	@Test
	public void theChosenDomainIsShownAndUsed() {
		LoginAct login = openLogin();
		assertEquals(Common.DOMAIN_FIRST, text(login, R.id.domain));
		login.findViewById(R.id.domain).performClick();
		Intent intent = shadowOf(login).peekNextStartedActivity();
		assertEquals(Arrays.asList(Common.DOMAIN_FIRST, Common.DOMAIN_SECOND, Common.DOMAIN_THIRD),
				intent.getStringArrayListExtra("strings"));
		AlertSelectStringAct select = next(login, AlertSelectStringAct.class);
		ListView list = (ListView) select.findViewById(R.id.alert_list);
		list.performItemClick(null, 2, 2);
		shadowOf(login).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(Common.DOMAIN_THIRD, text(login, R.id.domain));
		check(login, "GC1001");
		assertEquals(Common.DOMAIN_THIRD, Broid.getSQLiteDao(MatchCode.class).get().get(0).url);
	}

	// ---- login ----

	@Test
	public void loginInMode1OpensGroupScoreWithTheGroupsPlayers() {
		LoginAct login = loginAs("GC1001", "g1", "111");
		Intent intent = started(login);
		assertEquals(GroupScoreAct.class.getName(), intent.getComponent().getClassName());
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
		LoginAct login = loginAs("HS2002", "h5", "555");
		assertEquals(HoleScoreAct.class.getName(), started(login).getComponent().getClassName());
		Preference p = Broid.getPreferencesDao(Preference.class).get();
		assertEquals(2, p.pdaMode);
		assertEquals("5", p.starthole);
		ArrayList<Group> groups = Broid.getSQLiteDao(Group.class).get();
		assertEquals(2, groups.size());
		assertEquals("202", groups.get(1).id);
		ArrayList<Player> players = Broid.getSQLiteDao(Player.class).get();
		assertEquals(6, players.size());
		assertEquals("202", players.get(5).groupid);
		assertEquals(5, Broid.getSQLiteDao(Hole.class).get().get(0).id);

		login = loginAs("TC3003", "c2", "222");
		assertEquals(ThirdScoreAct.class.getName(), started(login).getComponent().getClassName());
		assertEquals(3, Broid.getPreferencesDao(Preference.class).get().pdaMode);
		assertEquals("301", Broid.getSQLiteDao(Group.class).get().get(0).id);
		assertEquals("3001", Broid.getSQLiteDao(Player.class).get().get(0).id);
		assertEquals(3, Broid.getSQLiteDao(Hole.class).get().size());
	}

	@Test
	public void loginInMode4MergesEachGroupIntoOneLine() {
		LoginAct login = loginAs("WM4004", "w1", "111");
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
		login(login, Common.DOMAIN_FIRST, "GC1001", "", "111");
		assertEquals(str(R.string.empty_username), toast());
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "");
		assertEquals(str(R.string.empty_password), toast());
		login(login, Common.DOMAIN_FIRST, "", "g1", "111");
		assertEquals(str(R.string.empty_match_code), toast());
		login(login, Common.DOMAIN_FIRST, "GC1001", "g9", "111");
		awaitToast(str(R.string.error_username));
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "999");
		awaitToast(str(R.string.error_password));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aCodeCorrectedAfterAWrongOneLogsIn() {
		LoginAct login = openLogin();
		type(login, R.id.username, "g1");
		type(login, R.id.password, "111");
		check(login, "XX0000");
		type(login, R.id.matchCode, "GC1001");
		login.findViewById(R.id.login).performClick();
		assertEquals(GroupScoreAct.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void cancellingTheLoadingDialogStopsTheLogin() {
		LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, "GC1001", "g1", "111");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog);
		assertTrue(loading.isShowing());
		loading.cancel();
		awaitThreads("broid-http");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		check(login, "GC1001"); // checking the code again does not log in
		awaitThreads("broid-http");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- scan ----

	@Test
	public void scanningDomainDotCodeFillsDomainAndCode() throws Exception {
		LoginAct login = openLogin();
		scan(login, Common.DOMAIN_SECOND + ".GC1001");
		assertEquals(Common.DOMAIN_SECOND, text(login, R.id.domain));
		assertEquals("GC1001", text(login, R.id.matchCode));
		login.findViewById(R.id.username).requestFocus();
		awaitMessage(login, "分组记分公开赛");
		assertEquals(Common.DOMAIN_SECOND, Broid.getSQLiteDao(MatchCode.class).get().get(0).url);
	}

	@Test
	public void scanningAPlayerCodeWithALocationCreatesAPersonalMatch() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.25);
		location.setLongitude(121.5);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		final LoginAct login = openLogin();
		scan(login, "wifigolf_1001");
		waitFor("personal match code", new Callable<Boolean>() {
			public Boolean call() {
				return text(login, R.id.matchCode).startsWith("PM");
			}
		});
		assertEquals(Common.DOMAIN_FIRST, text(login, R.id.domain));
		login.findViewById(R.id.username).requestFocus();
		awaitMessage(login, "张伟 个人赛 (31.25, 121.5)");
	}

	@Test
	public void scanningAPlayerCodeWithNoLocationToasts() throws Exception {
		LoginAct login = openLogin();
		scan(login, "wifigolf_1001");
		assertEquals(str(R.string.no_location), toast());
		assertEquals("", text(login, R.id.matchCode));
	}

	@Test
	public void scanningFromAPhotoGoesThroughTheScannersMenu() throws Exception {
		LoginAct login = openLogin();
		login.findViewById(R.id.scanner).performClick();
		Intent scanIntent = shadowOf(login).peekNextStartedActivity();
		MipcaActivityCapture capture = next(login, MipcaActivityCapture.class);
		capture.findViewById(R.id.menu_btn).performClick();
		Intent menuIntent = shadowOf(capture).peekNextStartedActivity();
		TopMenuWidget menu = next(capture, TopMenuWidget.class);
		menu.findViewById(R.id.photo).performClick();
		shadowOf(capture).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
		Intent pick = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		ImageIO.write(qrImage(Common.DOMAIN_THIRD + ".TC3003"), "png", png);
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		giveResult(login, scanIntent, capture);
		assertEquals(Common.DOMAIN_THIRD, text(login, R.id.domain));
		assertEquals("TC3003", text(login, R.id.matchCode));
	}

	// ---- update ----

	@Test
	public void updateShowsTheNotesDownloadsAndAsksToInstall() throws Exception {
		LoginAct login = openLogin();
		UpdateAct update = awaitUpdate(login);
		assertEquals("1. 新增万马奔腾记分\n2. 修正若干问题", text(update, R.id.content));
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"broidLocal/WifiGolfScorer-2.apk");
		synchronized (server) { // the stand-in answers nothing until stop is pressed
			update.findViewById(R.id.yes).performClick();
			update.findViewById(R.id.stop).performClick();
		}
		awaitThreads("broid-download");
		ProgressBar progress = (ProgressBar) update.findViewById(R.id.progress);
		assertEquals(6144, progress.getMax());
		assertEquals(0, progress.getProgress());
		assertFalse(apk.exists());
		update.findViewById(R.id.start).performClick();
		Intent install = started(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("100%", text(update, R.id.download_percent));
		assertEquals(6144, apk.length());
		new FileOutputStream(apk).close(); // a spoilt download
		update.findViewById(R.id.redownload).performClick();
		assertEquals(Uri.fromFile(apk), started(login).getData());
		assertEquals(6144, apk.length());
		login = openLogin(); // downloaded already: installs at once
		Dialog again = awaitUpdate(login);
		assertEquals(str(R.string.install), text(again, R.id.yes));
		again.findViewById(R.id.yes).performClick();
		assertEquals(Uri.fromFile(apk), shadowOf(login).getNextStartedActivity().getData());
	}

	@Test
	public void noUpdateShowsWhenTheVersionIsTheLatest() {
		Broid.mVersionCode = "2";
		LoginAct login = openLogin();
		awaitThreads("broid-http");
		assertNull(update(login));
	}

	// ---- exit ----

	@Test
	public void backAsksToExitAndConfirmingCloses() {
		LoginAct login = openLogin();
		login.onBackPressed();
		Intent intent = shadowOf(login).peekNextStartedActivity();
		BottomMenuWidget menu = next(login, BottomMenuWidget.class);
		assertEquals(str(R.string.exit_app), text(menu, R.id.button_complete));
		menu.findViewById(R.id.button_cancel).performClick();
		shadowOf(login).receiveResult(intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertFalse(login.isFinishing());
		login.onBackPressed();
		menu = next(login, BottomMenuWidget.class);
		menu.findViewById(R.id.button_complete).performClick();
		shadowOf(login).receiveResult(intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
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
		login.findViewById(R.id.username).requestFocus();
		waitFor("init.php", new Callable<Boolean>() {
			public Boolean call() {
				return !str(R.string.verifying).equals(message(login).getText().toString());
			}
		});
		return message(login).getText().toString();
	}

	private static LoginAct loginAs(String code, String user, String password) {
		LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, code, user, password);
		return login;
	}

	private static Intent started(final Activity from) {
		waitFor("started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** Scans the text through the camera and gives the scanner's result back to the login screen. */
	private void scan(LoginAct login, String text) throws Exception {
		login.findViewById(R.id.scanner).performClick();
		Intent intent = shadowOf(login).peekNextStartedActivity();
		MipcaActivityCapture capture = next(login, MipcaActivityCapture.class);
		Field f = MipcaActivityCapture.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height));
		giveResult(login, intent, capture);
	}

	private static void giveResult(LoginAct login, Intent intent, final Activity capture) {
		waitFor("scan result", new Callable<Boolean>() {
			public Boolean call() {
				return capture.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
	}

	private static BitMatrix qr(String text, int size) throws Exception {
		return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
	}

	/** A camera frame: the QR code's luminance (Y plane) in the middle of a white frame, chroma neutral. */
	private static byte[] nv21(String text, int width, int height) throws Exception {
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix m = qr(text, side);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 0xff);
		Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
		int x0 = (width - side) / 2, y0 = (height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				frame[(y0 + y) * width + x0 + x] = m.get(x, y) ? 0 : (byte) 0xff;
			}
		}
		return frame;
	}

	private static BufferedImage qrImage(String text) throws Exception {
		BitMatrix m = qr(text, 300);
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
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof UpdateAct && ((ContextWrapper) d.getContext()).getBaseContext() == login) {
				return (UpdateAct) d;
			}
		}
		return null;
	}

	private static UpdateAct awaitUpdate(final LoginAct login) {
		waitFor("update dialog", new Callable<Boolean>() {
			public Boolean call() {
				return update(login) != null;
			}
		});
		return update(login);
	}

	/** Waits until the app's threads of that name have ended, then runs what they posted. */
	private static void awaitThreads(final String name) {
		waitFor(name + " threads", new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getName().equals(name) && t.isAlive()) {
						return false;
					}
				}
				return true;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitToast(final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	private static void awaitMessage(final LoginAct login, final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(message(login).getText().toString());
			}
		});
	}

	private static ArrayList<String> ids(ArrayList<Player> players) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Player p : players) {
			ids.add(p.id);
		}
		return ids;
	}

	private static TextView message(LoginAct login) {
		return (TextView) login.findViewById(R.id.message);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}
}
