/*
 * Subclasses supply the four callbacks and are registered with ResponseHandler; the activity and
 * handler passed in stay fixed for the object's life.
 */
package com.midavex.etherlords.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * Gets the billing service's answers through ResponseHandler, each run on the handler's thread, and
 * opens the store's buy page from its activity.
 */
public abstract class PurchaseObserver
{
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable answer)
	{
		// The callback is queued on the handler's looper and runs after the caller returns, not on
		// the caller's thread.
		mHandler.post(answer);
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try {
			// The activity is the context the buy page starts from, and 0 and the given intent
			// fill in the pending intent. A cancelled intent is only logged, and no response
			// reaches the observer.
			pendingIntent.send(mActivity, 0, intent);
		}
		catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "buy page canceled: " + e);
		}
	}
}
