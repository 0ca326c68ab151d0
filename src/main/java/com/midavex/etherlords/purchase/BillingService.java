/*
 * Queues billing requests, binds to the store's billing service when needed, sends each queued
 * request as a Bundle once the binding is live, and hands replies and later broadcasts to
 * ResponseHandler. run adds a request to mPendingRequests and drains the queue at once if mService
 * is set; otherwise it binds once, and onServiceConnected drains the queue. A request that the
 * store answers with a request id is kept in the static sSentRequests, so onStartCommand, possibly
 * on another instance, can find it when the RESPONSE_CODE broadcast arrives. A purchase-state
 * broadcast is passed to ResponseHandler and then confirmed by the notification ids in its signed
 * data.
 */
package com.midavex.etherlords.purchase;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends requests to the Play Store's in-app billing service (version 2), binding to it first; a
 * request made before the service is bound waits for it. An activity makes one with new and
 * setContext; the store's later broadcasts reach the instance that Android starts for
 * BillingReceiver.
 */
public class BillingService extends Service implements ServiceConnection
{
	private static final String TAG = "BillingService";
	/** Requests the store has taken, by request id, until their RESPONSE_CODE broadcast comes. */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Requests waiting for the binding, per instance; runPendingRequests removes them from the
	 * head, so they go out in the order run received them.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected and unbind; non-null means
	 * run can send at once.
	 */
	private IMarketBillingService mService;
	/**
	 * True from a successful bindService until unbind; it keeps run from binding a second time
	 * while a connection is still pending.
	 */
	private boolean mBound;

	/**
	 * One request to the store: mMethod fills the BILLING_REQUEST key, addParams adds the method's
	 * own keys, onReply handles the reply bundle and responseCodeReceived the later RESPONSE_CODE
	 * broadcast; all three hooks do nothing unless overridden.
	 */
	abstract class BillingRequest
	{
		private final String mMethod;

		BillingRequest(String method)
		{
			mMethod = method;
		}

		void addParams(Bundle request)
		{
		}

		void onReply(Consts.ResponseCode responseCode, Bundle reply)
		{
		}

		void responseCodeReceived(Consts.ResponseCode responseCode)
		{
		}
	}

	/**
	 * A RESULT_OK reply counts as supported, and any other code counts as unsupported, including a
	 * missing or unknown number mapped to RESULT_ERROR.
	 */
	class CheckBillingSupported extends BillingRequest
	{
		CheckBillingSupported()
		{
			super(Consts.METHOD_CHECK_BILLING_SUPPORTED);
		}

		@Override
		void onReply(Consts.ResponseCode responseCode, Bundle reply)
		{
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	/**
	 * The fields are public so an observer outside this package can read them from the request it
	 * is given in onRequestPurchaseResponse.
	 */
	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			super(Consts.METHOD_REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request)
		{
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// A null payload leaves the key out of the bundle instead of storing null.
			if (mDeveloperPayload != null)
			{
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		void onReply(Consts.ResponseCode responseCode, Bundle reply)
		{
			// The buy page opens only when the code is RESULT_OK and the PendingIntent is present;
			// RESULT_OK without an intent falls through to responseCodeReceived with RESULT_OK.
			PendingIntent buyPage = reply.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (responseCode == Consts.ResponseCode.RESULT_OK && buyPage != null)
			{
				ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
			}
			else
			{
				responseCodeReceived(responseCode);
			}
		}

		/**
		 * Reached from onReply when no buy page opens, and from onStartCommand when the
		 * RESPONSE_CODE broadcast for this request's id arrives.
		 */
		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** The kind of request that restores earlier purchases; nothing here sends one. */
	public class RestoreTransactions
	{
	}

	class GetPurchaseInformation extends BillingRequest
	{
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds)
		{
			super(Consts.METHOD_GET_PURCHASE_INFORMATION);
			mNotifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request)
		{
			// Each request gets a new random nonce from SecureRandom.
			request.putLong(Consts.BILLING_REQUEST_NONCE, new SecureRandom().nextLong());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
		}
	}

	/**
	 * Sent after a purchase-state broadcast has been passed on, naming the notifications it
	 * carried.
	 */
	class ConfirmNotifications extends BillingRequest
	{
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds)
		{
			super(Consts.METHOD_CONFIRM_NOTIFICATIONS);
			mNotifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request)
		{
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
		}
	}

	/**
	 * An instance made with new has no base context, so bindService, unbindService and
	 * getPackageName fail until this is called; call it before any request.
	 */
	public void setContext(Context context)
	{
		attachBaseContext(context);
	}

	public void checkBillingSupported()
	{
		run(new CheckBillingSupported());
	}

	public void requestPurchase(String productId, String developerPayload)
	{
		run(new RequestPurchase(productId, developerPayload));
	}

	/**
	 * Requests still queued stay in mPendingRequests; a later run binds again, and
	 * onServiceConnected then sends them along with the new one.
	 */
	public void unbind()
	{
		if (mBound)
		{
			unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	/**
	 * The request is queued first so it is kept while a binding is pending; if mBound is true but
	 * mService is still null, it just waits for onServiceConnected.
	 */
	private void run(BillingRequest request)
	{
		mPendingRequests.add(request);
		if (mService != null)
		{
			runPendingRequests();
		}
		else if (!mBound)
		{
			// BIND_AUTO_CREATE starts the store's service if it is not running, and setPackage
			// limits the match to the store app.
			mBound = bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE_NAME), this, Context.BIND_AUTO_CREATE);
			// After a failed bind the request stays queued, and the next run tries to bind again.
			if (!mBound)
			{
				Log.e(TAG, "could not bind to the billing service");
			}
		}
	}

	/**
	 * Needs mService set. A request is removed before it is sent, so one that throws
	 * RemoteException is logged and dropped, and the loop goes on with the next.
	 */
	private void runPendingRequests()
	{
		while (!mPendingRequests.isEmpty())
		{
			BillingRequest request = mPendingRequests.remove();
			Bundle bundle = new Bundle();
			bundle.putString(Consts.BILLING_REQUEST_METHOD, request.mMethod);
			// Every request carries API version 1 and this app's package name along with its own
			// parameters.
			bundle.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			bundle.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			request.addParams(bundle);
			try {
				Bundle reply = mService.sendBillingRequest(bundle);
				long requestId = reply.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				// Only replies with a request id are kept; that id is matched later against the
				// RESPONSE_CODE broadcast.
				if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID)
				{
					// sSentRequests is static and is also read in onStartCommand, so both sides
					// lock it.
					synchronized (sSentRequests)
					{
						sSentRequests.put(requestId, request);
					}
				}
				// A missing RESPONSE_CODE defaults to -1, which valueOf maps to RESULT_ERROR; a
				// reply code of 1 becomes RESULT_USER_CANCELED.
				request.onReply(Consts.ResponseCode.valueOf(reply.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, -1)), reply);
			}
			catch (RemoteException e) {
				Log.e(TAG, request.mMethod + " failed: " + e);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binding is ready, so whatever run queued in the meantime goes out now.
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// mBound stays true, so run only queues requests, without binding again, until a reconnect
		// or unbind.
		mService = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null lets nothing bind to this service; it is only ever started.
		return null;
	}

	/** A broadcast from the store, handed on by BillingReceiver. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action))
		{
			BillingRequest request;
			synchronized (sSentRequests)
			{
				// A missing id reads as -1, and -1 is never stored, so it matches nothing.
				request = sSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			}
			// Broadcasts for ids this process does not hold are ignored.
			if (request != null)
			{
				request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
			}
		}
		else if (Consts.ACTION_NOTIFY.equals(action))
		{
			// An instance that Android starts for the broadcast has its own context but no binding
			// yet, so this run binds first and sends once connected.
			run(new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }));
		}
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
		{
			String signedData = intent.getStringExtra(Consts.INAPP_SIGNED_DATA);
			ResponseHandler.purchaseResponse(signedData, intent.getStringExtra(Consts.INAPP_SIGNATURE));
			// Confirmation follows the hand-off; bad signed data gives an empty id array, and a
			// confirm request with no ids is still sent.
			run(new ConfirmNotifications(notificationIds(signedData)));
		}
		return START_NOT_STICKY;
	}

	/** The notification ids of the orders in the store's signed data. */
	private static String[] notificationIds(String signedData)
	{
		try {
			// Expects an object whose orders array holds objects with a notificationId; a missing
			// key or malformed JSON lands in the catch. Two orders give a two-element array in the
			// same order.
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			String[] ids = new String[orders.length()];
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = orders.getJSONObject(i).getString("notificationId");
			}
			return ids;
		}
		catch (JSONException e) {
			Log.e(TAG, "bad signed data: " + e);
			return new String[0];
		}
	}
}
