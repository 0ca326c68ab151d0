/* Stand-in for the Parse SDK and its server, which can't be had here: keeps the keys and starts a new current installation. */
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
	static final String TAG = "Parse";
	static String applicationId;

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.applicationId = applicationId;
		ParseInstallation.current = new ParseInstallation();
		Log.i(TAG, "initialize " + applicationId + " " + clientKey);
	}
}
