package com.umeng.fb;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng feedback SDK, which can't be had here: AboutAct's "feedback" button.
 * It has no feedback screen; it logs that one was asked for.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "feedback screen asked for");
	}
}
