/* Stand-in for the AppsFlyer SDK, an ad service: each call is logged with the key that was set or passed. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	static final String TAG = "AppsFlyer";
	private static String appsFlyerKey;

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
		Log.i(TAG, "key set " + key);
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "tracking sent with key " + appsFlyerKey);
	}

	public static void setUseHTTPFalback(boolean useHttpFallback) {
		Log.i(TAG, "HTTP fallback " + useHttpFallback);
	}

	public static void sendTrackingWithEvent(Context context, String key, String event, String value) {
		Log.i(TAG, "event " + event + " " + value + " sent with key " + key);
	}
}
