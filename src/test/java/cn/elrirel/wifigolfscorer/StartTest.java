package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.SplashAct;

import com.ixvelin.golf.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ScorerTestCase {

	private LoginAct start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixvelin.golf");
		SplashAct splash = Robolectric.buildActivity(SplashAct.class, launcher).setup().get();
		return awaitNext(splash, LoginAct.class);
	}

	@Test
	public void startsAtLoginWithNoSavedMatch() {
		LoginAct login = start();
		assertEquals("", text(login.getWindow().getDecorView(), R.id.matchCode));
	}
}
