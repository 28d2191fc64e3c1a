package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.elrirel.wifigolfscorer.act.LoginAct;

import com.ixvelin.golf.R;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ScoringServer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), which the JVM's http proxy points every
 * host name at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScorerTestCase {

	protected static ScoringServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = ScoringServer.start("stubs/server/matches.json", 0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Before
	public void resetServer() {
		server.reset();
	}

	/** Runs the main looper until the condition holds (background requests post their callbacks to it). */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cla) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getLocalClassName(), intent);
		assertEquals(cla.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cla, intent).setup().get();
	}

	/** Waits until the given activity starts another one, and starts it. */
	protected static <T extends Activity> T awaitNext(final Activity from, Class<T> cla) {
		waitFor(cla.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return next(from, cla);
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

	protected static void type(Activity activity, int id, String text) {
		EditText editText = (EditText) activity.findViewById(id);
		editText.requestFocus();
		editText.setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
