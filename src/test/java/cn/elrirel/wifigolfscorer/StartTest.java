/*
 * Checks the app's launch path: SplashAct, opened from the package's launcher intent, starts
 * LoginAct, whose match code field is empty when nothing is saved and is filled from the MatchCode
 * row that the saved Preference points at.
 */
package cn.elrirel.wifigolfscorer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import cn.elrirel.wifigolfscorer.act.LoginAct;
import cn.elrirel.wifigolfscorer.act.SplashAct;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Preference;

import com.sydazo.broid.Broid;
import com.sydazo.broid.storage.PreferencesDao;
import com.ixvelin.golf.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ScorerTestCase {

	/**
	 * Kept in a field so a test can still read the splash screen's texts after it has handed over
	 * to the login screen.
	 */
	private SplashAct splash;

	private LoginAct start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixvelin.golf");
		splash = Robolectric.buildActivity(SplashAct.class, launcher).setup().get();
		return awaitNext(splash, LoginAct.class);
	}

	@Test
	public void startsAtLoginWithNoSavedMatch() {
		LoginAct login = start();
		assertEquals("", text(login, R.id.matchCode));
		assertEquals("即将进入…", text(splash, R.id.text));
		assertEquals("版本：1.0", text(splash, R.id.version));
	}

	@Test
	public void startsAtLoginWithSavedMatchNamedByInit() {
		MatchCode code = new MatchCode();
		code.code = "GC1001";
		code.url = "www.scoring-host.example";
		// The match is saved before its id is read into the preference, which stores only that id
		// as matchCodeId for the login screen to look up.
		Broid.getSQLiteDao(MatchCode.class).save(code);
		PreferencesDao<Preference> preferences = Broid.getPreferencesDao(Preference.class);
		Preference preference = preferences.get();
		preference.matchCodeId = code.id;
		preferences.save(preference);
		View login = start().getWindow().getDecorView();
		assertEquals("分组记分公开赛", text(login, R.id.message));
		assertEquals("www.scoring-host.example", text(login, R.id.domain));
		assertEquals("GC1001", text(login, R.id.matchCode));
	}
}
