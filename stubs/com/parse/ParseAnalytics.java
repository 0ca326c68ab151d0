/* Stand-in for the Parse SDK's analytics: the app-open event is logged. */
package com.parse;

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {
	public static void trackAppOpened(Intent intent) {
		Log.i(Parse.TAG, "app opened " + intent);
	}
}
