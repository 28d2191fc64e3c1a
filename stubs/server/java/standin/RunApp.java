/*
 * Starts the app, hosted by Robolectric, against the stand-in server that ScorerTestCase starts (README, "Run the app"):
 * from the manifest's launcher intent SplashAct runs through to LoginAct, whose texts are printed. With
 * -Dscorer.login=CODE,USER,PASSWORD[,DOMAIN] it then fills the login form, logs in and prints the screen it lands on
 * (its class and the texts of its visible views, a list's rows one a line). Not a test and not part of the app:
 * surefire runs it only when asked (-Dtest=RunApp).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.elrirel.wifigolfscorer.ScorerTestCase;
import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.SplashAct;

import com.ixvelin.golf.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RunApp extends ScorerTestCase {

	@Test
	public void run() throws ClassNotFoundException {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixvelin.golf");
		LoginAct login = awaitNext(Robolectric.buildActivity(SplashAct.class, launcher).setup().get(), LoginAct.class);
		settle();
		print(login);
		String form = System.getProperty("scorer.login");
		if (form == null || form.isEmpty()) {
			return;
		}
		String[] f = form.split(",");
		login(login, f.length > 3 ? f[3] : text(login.getWindow().getDecorView(), R.id.domain), f[0], f[1], f[2]);
		settle();
		Intent next = shadowOf(login).peekNextStartedActivity();
		if (next == null) {
			System.out.println("still at login; toast: " + toast());
			print(login);
			return;
		}
		Activity screen = next(login, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
		settle();
		print(screen);
	}

	/** Runs the main looper until no request of the app is under way and nothing is left to do now. */
	private static void settle() {
		waitFor("the app's requests", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "broid-http".equals(t.getName())) && shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static void print(Activity activity) {
		System.out.println("[" + activity.getClass().getName() + "]");
		print(activity.findViewById(android.R.id.content), null);
	}

	/** Prints the texts of the TextViews on screen under view; with row, adds them to it instead. */
	private static void print(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {// off screen: other pages
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = (view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : "text") + ": "
					+ ((TextView) view).getText().toString().replace('\n', ' ');
			if (row == null) {
				System.out.println("  " + text);
			} else {
				row.append(row.length() == 0 ? "" : " | ").append(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (row == null && view instanceof AdapterView) {
					StringBuilder line = new StringBuilder();
					print(group.getChildAt(i), line);
					System.out.println("  row " + i + ": " + line);
				} else {
					print(group.getChildAt(i), row);
				}
			}
		}
	}
}
