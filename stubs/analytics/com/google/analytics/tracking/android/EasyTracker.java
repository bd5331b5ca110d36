// Stand-in for Google Analytics v3's EasyTracker, which no registry serves: one tracker per
// process that logs the activities' start and stop instead of reporting them.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.d("Analytics", "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("Analytics", "activityStop " + activity.getClass().getSimpleName());
	}
}
