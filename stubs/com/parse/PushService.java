/* Stand-in for the Parse SDK's push service: the default push callback is logged. */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PushService {
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls, int icon) {
		Log.i(Parse.TAG, "default push callback " + cls.getName() + " icon " + icon);
	}
}
