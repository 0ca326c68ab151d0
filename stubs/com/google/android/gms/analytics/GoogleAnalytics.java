/* Stand-in for Google Analytics (Google Play services): hands out trackers that log their hits. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker(propertyId);
	}
}
