/*
 * Launches PurchaseActivity from the Unity activity. It packs the command ordinal, item parameters
 * and developer payload into extras that PurchaseActivity reads back under the same keys. Command
 * must be 0, 1 or 2 to index Commands.
 */
package com.midavex.etherlords.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PurchaseStarter
{
	public Context UnityActivityInstance = null;
	
	public void Run(Activity unityActivity, int Command, String Params, String DeveloperPayload)
	{
		UnityActivityInstance = unityActivity;
		Intent intent = new Intent(UnityActivityInstance, PurchaseActivity.class);
		intent.putExtra("COMMAND", Command);
		intent.putExtra("PARAMS", Params);
		intent.putExtra("DEVELOPER_PAYLOAD", DeveloperPayload);
		UnityActivityInstance.startActivity(intent);
	}
}
