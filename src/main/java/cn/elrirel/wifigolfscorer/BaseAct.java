/*
 * Base activity for the scorer screens that adds analytics page tracking around resume and pause,
 * a bottom menu started for a result, and request codes keyed by the target class. Results from
 * the bottom menu go to onBottomMenuComplete or onBottomMenuCancel. Every other result is mapped
 * back through Broid to the class that was started, then handed to the class-based
 * onActivityResult hook that subclasses override.
 */
package cn.elrirel.wifigolfscorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.elrirel.wifigolfscorer.widget.BottomMenuWidget;

import com.sydazo.broid.Broid;
import com.sydazo.broid.Log;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseAct extends Activity {
	private final static int BOTTOM_MENU_REQUEST = 56;

	private Intent bottomMenuIntent;
	private Class<? extends Activity> mCla;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once here and reused, so showBottomMenu works only after onCreate, and each call
		// overwrites the "text" extra.
		bottomMenuIntent = new Intent(this, BottomMenuWidget.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

	protected void showBottomMenu(String text) {
		bottomMenuIntent.putExtra("text", text);
		startActivityForResult(bottomMenuIntent, BOTTOM_MENU_REQUEST);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BOTTOM_MENU_REQUEST) {
			if (resultCode == BottomMenuWidget.REULST_CODE_CANCEL) {
				onBottomMenuCancel();
			} else if (resultCode == BottomMenuWidget.REULST_CODE_COMPLETE) {
				// Assumes the menu returned an intent carrying "text"; result codes other than
				// cancel and complete are dropped.
				onBottomMenuComplete(data.getStringExtra("text"));
			}
		} else {
			try {
				// The request code came from startActivityForResult(Intent) below; if the class
				// name cannot be loaded, the result is only logged.
				mCla = (Class<? extends Activity>) Class.forName(Broid.getRequestClassName(requestCode));
				onActivityResult(mCla, resultCode, data);
			} catch (ClassNotFoundException e) {
				Log.w(e);
			}
		}
	}

	protected void startActivityForResult(Intent intent) {
		// The intent needs an explicit component, because the request code is derived from the
		// target class name.
		super.startActivityForResult(intent, Broid.getRequestCode(intent.getComponent().getClassName()));
	}

	protected void onActivityResult(Class<? extends Activity> cla, int resultCode, Intent data) {
	}

	protected void onBottomMenuComplete(String text) {
	}

	protected void onBottomMenuCancel() {
	}

	protected BaseApp getApp() {
		return (BaseApp) getApplicationContext();
	}

	protected void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	protected void showLongToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	protected void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

}
