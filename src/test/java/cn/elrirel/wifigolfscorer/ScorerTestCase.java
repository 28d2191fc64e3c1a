package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;

import cn.elrirel.qrcodescan.MipcaActivityCapture;
import cn.elrirel.wifigolfscorer.act.GroupScoreAct;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.RecordAct;
import cn.elrirel.wifigolfscorer.service.TimeService;
import cn.elrirel.wifigolfscorer.widget.BottomMenuWidget;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;
import cn.elrirel.wifigolfscorer.widget.TopMenuWidget;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvelin.golf.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ScoringServer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), which the JVM's http proxy points every
 * host name at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScorerTestCase {

	/** The stand-in's data. */
	protected static final String DATA = "stubs/server/matches.json";

	/**
	 * One server serves every test class in the JVM: it starts only while none exists, and
	 * resetServer() clears its data before each test.
	 */
	protected static ScoringServer server;
	/**
	 * Non-zero only while the server is stopped. It keeps the old port so serverUp() restarts
	 * where the http.proxyPort property already points.
	 */
	private static int sDownPort;
	/**
	 * Only activities opened through start() are kept here, so that back() can run their pause,
	 * stop and destroy steps. JUnit makes a new instance per test, so the map starts empty each
	 * time.
	 */
	private final Map<Activity, ActivityController<?>> mControllers = new HashMap<Activity, ActivityController<?>>();

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = ScoringServer.start(DATA, 0);
		}
		// Set after start because the port is only known from the running server. Every plain http
		// URL the app opens then goes to it, whatever its host name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Before
	public void resetServer() {
		server.reset();
	}

	/** Starts the stand-in again if the test left it stopped. */
	@After
	public void serverBackUp() throws IOException {
		// Without this, a test that ended with the server stopped would leave the next test with
		// no server and an unset sDownPort.
		if (sDownPort != 0) {
			serverUp();
		}
	}

	/** Runs the main looper until the condition holds (background requests post their callbacks to it). */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		// Real time, not looper time: the requests run on real threads that need wall-clock time
		// to answer.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Idle first, so callbacks the background threads posted have run before the
				// condition is read.
				idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Only checked and runtime exceptions from the condition are wrapped. The
			// AssertionError from fail() is an Error and passes through unchanged.
			throw new AssertionError(e);
		}
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cla) {
		// This consumes the intent, so each call takes the next one in the started-activity queue.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getLocalClassName(), intent);
		assertEquals(cla.getName(), intent.getComponent().getClassName());
		// Not kept in mControllers, so back() only hands over the result and leaves this
		// activity's lifecycle alone.
		return Robolectric.buildActivity(cla, intent).setup().get();
	}

	/** Waits until the given activity starts another one, and starts it. */
	protected static <T extends Activity> T awaitNext(final Activity from, Class<T> cla) {
		waitFor(cla.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// Peek leaves the intent in place for next() to take.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return next(from, cla);
	}

	/** Starts the activity that from started last, keeping it to close; from, if started so too, is stopped behind it. */
	protected <T extends Activity> T start(Activity from, Class<T> cla) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getLocalClassName(), intent);
		assertEquals(cla.getName(), intent.getComponent().getClassName());
		// from is stopped only if start() made it. Screens from openLogin() or next() have no
		// controller.
		if (mControllers.containsKey(from)) {
			mControllers.get(from).pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cla, intent).setup();
		mControllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Waits for done to finish and hands its result to caller (started by start(): done closes, caller comes back). */
	protected void back(Activity caller, Activity done) {
		waitFinished(done);
		// The order follows Android's. The finishing screen pauses, the caller restarts, and the
		// caller gets the result before it resumes. Only then is the finished screen stopped and
		// destroyed.
		ActivityController<?> c = mControllers.get(caller), d = mControllers.get(done);
		if (d != null) {
			d.pause();
			if (c != null) {
				c.restart();
			}
		}
		// done's own intent tells the shadow which startActivityForResult call this result
		// answers.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		if (d != null) {
			if (c != null) {
				c.resume();
			}
			d.stop().destroy();
		}
		idle();
	}

	/** Answers the bottom menu / confirmation / menu that from opened with the given button; returns its text. */
	protected String answer(Activity from, Class<? extends Activity> cla, int button) {
		Activity widget = next(from, cla);
		String text = widget.getIntent().getStringExtra("text");
		widget.findViewById(button).performClick();
		back(from, widget);
		return text;
	}

	/** Confirms the bottom menu that the activity opened last; returns its text. */
	protected String confirm(Activity act) {
		return answer(act, BottomMenuWidget.class, R.id.button_complete);
	}

	/** Taps the top menu button, then the item of the menu, and hands the menu's answer back; returns the menu. */
	protected TopMenuWidget menu(Activity act, int item) {
		assertEquals(View.VISIBLE, act.findViewById(R.id.function_label).getVisibility()); // the button's word shows with it
		act.findViewById(R.id.function_btn).performClick();
		TopMenuWidget menu = next(act, TopMenuWidget.class);
		menu.findViewById(item).performClick();
		back(act, menu);
		return menu;
	}

	/** The login screen as SplashAct opens it. */
	protected static LoginAct openLogin() {
		return Robolectric.buildActivity(LoginAct.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginAct.class)).setup().get();
	}

	/** Fills the login form and taps login. */
	protected static void login(LoginAct login, String domain, String code, String user, String password) {
		((TextView) login.findViewById(R.id.domain)).setText(domain);
		type(login, R.id.matchCode, code);
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
	}

	/** Logs in to a match on a new login screen; returns it once it has started cla (passing over other screens). */
	protected static LoginAct loginTo(String code, String user, String password, Class<? extends Activity> cla) {
		LoginAct login = openLogin();
		login(login, Common.DOMAIN_FIRST, code, user, password);
		waitFor(cla.getSimpleName(), () -> {
			Intent i;
			// Intents for screens other than cla are consumed and dropped, so login may pass
			// through other screens first.
			while ((i = shadowOf(login).peekNextStartedActivity()) != null
					&& !new ComponentName(login, cla).equals(i.getComponent())) {
				shadowOf(login).getNextStartedActivity();
			}
			// A non-null i is cla's intent at the head of the queue, left there for start() to
			// take.
			return i != null;
		});
		return login;
	}

	/** Logs in and opens the score screen that LoginAct starts, once its scores are shown. */
	protected <T extends Activity> T scoreScreen(String code, String user, String password, Class<T> cla) {
		return loaded(start(loginTo(code, user, password, cla), cla));
	}

	/** GC1001's score screen for g1 (group 101, start hole 1). */
	protected GroupScoreAct groupScore() {
		return scoreScreen("GC1001", "g1", "111", GroupScoreAct.class);
	}

	/** Logs in, stops the stand-in, opens the score screen and waits for its retry panel. */
	protected <T extends Activity> T retryPanel(String code, String user, String password, Class<T> cla) {
		LoginAct login = loginTo(code, user, password, cla);
		// Stopped after login has answered, so only the score screen's own load fails.
		serverDown();
		T act = start(login, cla);
		waitFor("retry panel", () -> shown(act, R.id.load_content) == 1);
		return act;
	}

	/** Waits until the screen shows its content (a score screen: its scores). */
	private static <T extends Activity> T loaded(T act) {
		waitFor("content", () -> shown(act, R.id.content) == 1);
		return act;
	}

	/** Taps the retry panel's button and waits until the content shows. */
	protected static void reget(Activity act) {
		act.findViewById(R.id.reget).performClick();
		loaded(act);
	}

	/** Taps a player's score on the page shown and opens the record screen it starts, once its keypad is made. */
	protected <T extends Activity> T record(Activity act, int row, Class<T> cla) {
		page(act).getChildAt(row).findViewById(R.id.score_content).performClick();
		T record = start(act, cla);
		waitFor("keypad", () -> record.findViewById(15) != null);
		return record;
	}

	/** record(act, row, RecordAct.class). */
	protected RecordAct record(Activity act, int row) {
		return record(act, row, RecordAct.class);
	}

	/** Taps the scan button, shows the scanner's camera a QR code of the text and hands the scan back. */
	protected void scan(Activity from, int button, String text) {
		from.findViewById(button).performClick();
		MipcaActivityCapture capture = next(from, MipcaActivityCapture.class);
		try {
			// The scanner keeps its camera in a private field, so the field is read through
			// reflection.
			Field f = MipcaActivityCapture.class.getDeclaredField("mCamera");
			f.setAccessible(true);
			Camera camera = (Camera) f.get(capture);
			// an NV21 frame: the code's luminance in the middle of a white frame, chroma neutral
			Camera.Size size = camera.getParameters().getPreviewSize();
			int width = size.width, height = size.height;
			// The code is a square three quarters of the shorter side, centred. For a 640x480
			// preview: side 360, x0 140, y0 60.
			int side = Math.min(width, height) * 3 / 4, x0 = (width - side) / 2, y0 = (height - side) / 2;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			// NV21 is width*height luminance bytes, then width*height/2 interleaved chroma bytes.
			// For 640x480 that is 307200 + 153600 = 460800 bytes.
			byte[] frame = new byte[width * height * 3 / 2];
			Arrays.fill(frame, (byte) 0xff);
			Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					// Row-major luminance: dark modules are 0, light ones 0xff.
					frame[(y0 + y) * width + x0 + x] = m.get(x, y) ? 0 : (byte) 0xff;
				}
			}
			shadowOf(camera).invokePreviewCallback(frame);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		back(from, capture);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
	}

	/** Stops the stand-in: requests fail until serverUp() (or the test's end) starts it again on its port. */
	protected static void serverDown() {
		sDownPort = server.port();
		server.stop();
	}

	/** Starts the stand-in again on its port (stopping it first if it runs), serving the given data. */
	protected static void serverUp(String data) throws IOException {
		if (sDownPort == 0) {
			serverDown();
		}
		awaitThreads("broid-http");// no request sent while it was down may reach it
		server = ScoringServer.start(data, sDownPort);
		// Zero marks the server as running again, so serverBackUp() does nothing.
		sDownPort = 0;
	}

	/** serverUp(DATA). */
	protected static void serverUp() throws IOException {
		serverUp(DATA);
	}

	/** serverUp with DATA's text where from is replaced by to. */
	protected static void serverUp(String from, String to) throws IOException {
		File data = File.createTempFile("matches", ".json");
		data.deleteOnExit();
		// String.replace is literal and replaces every occurrence of from.
		Files.write(data.toPath(), new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8)
				.replace(from, to).getBytes(StandardCharsets.UTF_8));
		serverUp(data.getPath());
	}

	/** Sends a request straight to the stand-in, as another device would; returns its reply. */
	protected static String request(String php, String params) throws IOException {
		// Goes straight to the server's current port rather than through the proxy. params go into
		// the URL unencoded, so callers must pass already-encoded values.
		URL url = new URL("http://127.0.0.1:" + server.port() + "/pdainter_v201801/" + php + "?" + params);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Saves a score straight to the stand-in, as another scorer's device would, and checks it was taken. */
	protected static void seed(String match, int round, int player, int hole, int score) throws IOException {
		assertTrue(request("scoresave.php", "match_id=" + match + "&round_id=" + round + "&player_id=" + player
				+ "&hole_id=" + hole + "&score=" + score).contains("\"result\":1"));
	}

	/** Starts TimeService (its ticks come from the main looper). */
	protected static void startTimeService() {
		// Flags 0 and start id 1, as a single startService call would deliver.
		Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
	}

	/** Lets a second pass, so TimeService ticks once; true, to chain in waitFor conditions. */
	protected static boolean tick() {
		// Moves the main looper's clock on by one second and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return true;
	}

	/** Waits until the app's threads of that name have ended and what they posted has run. */
	protected static void awaitThreads(String name) {
		// The names are checked again after idle(), because a callback run by idle() may start
		// another thread of that name.
		Callable<Boolean> ended = () -> threads(name).isEmpty();
		waitFor(name + " threads", () -> {
			if (!ended.call()) {
				return false;
			}
			idle();
			return ended.call();
		});
	}

	/** The app's threads of that name still running. */
	protected static List<Thread> threads(String name) {
		List<Thread> list = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (name.equals(t.getName()) && t.isAlive()) {
				list.add(t);
			}
		}
		return list;
	}

	/** Waits until the activity finishes. */
	protected static void waitFinished(Activity act) {
		waitFor(act.getLocalClassName() + " finished", act::isFinishing);
	}

	/** Waits until the latest toast says the text. */
	protected static void awaitToast(String text) {
		waitFor(text, () -> text.equals(toast()));
	}

	/** The score screen's pager. */
	protected static ViewPager pager(Activity act) {
		return (ViewPager) act.findViewById(R.id.player_info);
	}

	/** The list of the page shown, once the pager has pages. */
	protected static ListView page(Activity act) {
		ViewPager pager = pager(act);
		// The pager adds its page views only after the adapter is set, so both checks are needed.
		waitFor("score page", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page shown is the one whose left edge equals the pager's scroll position. Other
			// pages lie a page width or more away.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** Lets a page change run to its end as a device's frames would (Robolectric draws none), after any loading. */
	protected static void settle(Activity act) {
		// Two rounds, so a load set off by the first round's scroll is waited out and its result
		// settled too.
		for (int i = 0; i < 2; i++) {
			waitFor("loaded", () -> {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return !(dialog instanceof LoadingDialog) || !dialog.isShowing();
			});
			// computeScroll is what a drawn frame would call, and no frames are drawn here. The
			// clock is advanced first so the scroll animation has run its time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			pager(act).computeScroll();
			pager(act).computeScroll();
			idle();
		}
	}

	/** Taps a view (an arrow) and settles the pager. */
	protected static void tap(Activity act, int id) {
		act.findViewById(id).performClick();
		settle(act);
	}

	/** Drags the pager dx pixels across its middle and settles it. */
	protected static void swipe(Activity act, int dx) {
		ViewPager pager = pager(act);
		int x = pager.getWidth() / 2, y = pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart, each adding a tenth of dx. For dx -250 that is -25 per step,
			// and the up event comes 20 ms after the last move.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
		settle(act);
	}

	/** Sends one touch event to the view. */
	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is not used after dispatch, so it goes back to the pool.
		event.recycle();
	}

	/** The child a ViewFlipper shows. */
	protected static int shown(Activity act, int flipper) {
		return ((ViewFlipper) act.findViewById(flipper)).getDisplayedChild();
	}

	/** The hole and par shown. */
	protected static String hole(Activity act) {
		return text(act, R.id.hole) + " " + text(act, R.id.par);
	}

	/** A row of the list, made by its adapter. */
	protected static View row(ListView list, int i) {
		// A null convertView gives a freshly bound row. This works for rows the list has not laid
		// out.
		return list.getAdapter().getView(i, null, list);
	}

	/** Each row's texts of the given views, joined by spaces. */
	protected static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// ids must hold at least one id.
			String s = text(row, ids[0]);
			for (int j = 1; j < ids.length; j++) {
				s += " " + text(row, ids[j]);
			}
			rows.add(s);
		}
		return rows;
	}

	protected static void type(Activity activity, int id, String text) {
		EditText editText = (EditText) activity.findViewById(id);
		// Focused first, as typing into the field would.
		editText.requestFocus();
		editText.setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** text(act's window, id). */
	protected static String text(Activity act, int id) {
		return text(act.getWindow().getDecorView(), id);
	}

	/** The app's string. */
	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}
}
