// Stand-in for Google Analytics v3's Tracker, which no registry serves: it sends nothing and
// only logs each hit, so that the app's calls run.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> params) {
		Log.d("Analytics", "send " + params);
	}
}
