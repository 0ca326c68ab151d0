/*
 * Every method is static and synchronized on the class, so registering, unregistering and
 * forwarding never interleave. register replaces any earlier observer, and unregister clears the
 * field only when the given observer is the current one.
 */
package com.midavex.etherlords.purchase;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Hands the billing service's answers to the registered PurchaseObserver; an answer that comes
 * while none is registered is dropped.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		// Identity is checked so a late unregister of an older observer leaves a newer
		// registration in place.
		if (sPurchaseObserver == observer)
		{
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported)
	{
		// The local copy is what the posted Runnable calls, so it still reaches the observer that
		// was current when the answer came, even if that observer is unregistered before the
		// Runnable runs.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		if (sPurchaseObserver != null)
		{
			// Unlike the other answers this one is not posted: the buy page starts at once on the
			// calling thread.
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static synchronized void purchaseResponse(final String signedData, final String signature)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(signedData, signature);
				}
			});
		}
	}
}
