/* Stand-in for a Google Analytics tracker: each hit is logged with its property id. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String propertyId;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void send(Map<String, String> params) {
		Log.i("GoogleAnalytics", "hit " + propertyId + " " + new TreeMap<>(params));
	}
}
