/* Stand-in for AdWords conversion tracking, an ad service: each report is logged. */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		Log.i("AdWords", "conversion " + conversionId + " " + label + " " + value + " repeatable " + isRepeatable);
	}
}
