/* Stand-in for the Parse SDK's user: the anonymous user is only logged. */
package com.parse;

import android.util.Log;

public class ParseUser {
	public static void enableAutomaticUser() {
		Log.i(Parse.TAG, "automatic user enabled");
	}
}
