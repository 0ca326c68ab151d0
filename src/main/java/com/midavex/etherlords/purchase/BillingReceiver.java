package com.midavex.etherlords.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the store's billing broadcasts (response code, purchase notification, purchase state
 * change) and hands them to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(intent).setClass(context, BillingService.class));
	}
}
