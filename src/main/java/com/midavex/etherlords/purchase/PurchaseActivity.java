/*
 * Short-lived activity that carries out one in-app billing command from its launch intent and
 * forwards purchase results to Unity. onCreate decodes the command, item parameters and developer
 * payload, and creates the billing service. onStart registers the observer and issues the command.
 * onStop unregisters the observer, and onDestroy unbinds the service. A purchase state change is
 * sent to the GameCore object as JSON and finishes the activity; a cancelled or failed request
 * finishes it too.
 */
package com.midavex.etherlords.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity
{
	private static final String TAG = "PurchaseActivity";
	private BillingService mBillingService;
	private Handler mHandler;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private String mParams;
	private String mDeveloperPayload;
	private Commands mCmd;
	
	
	enum Commands
	{
		CMD_NONE,
		CMD_CHECK_BILLING_SUPPORTED,
		CMD_REQUEST_PURCHASE
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The extra is an ordinal of Commands: 0 none, 1 check billing, 2 request purchase. A
		// missing extra gives 0, and an out-of-range value throws ArrayIndexOutOfBoundsException.
		mCmd = Commands.values()[intent.getIntExtra("COMMAND", 0)];
		mParams = intent.getStringExtra("PARAMS");
		mDeveloperPayload = intent.getStringExtra("DEVELOPER_PAYLOAD");
		
		mHandler = new Handler();
		// The observer posts its callbacks through this Handler, which is bound to the thread that
		// created it, here the UI thread.
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Start listening for responses to our billing requests
		ResponseHandler.register(mDungeonsPurchaseObserver);
		
		// The observer is registered before the command is sent, so the response has a listener.
		switch(mCmd)
		{
		case CMD_CHECK_BILLING_SUPPORTED:
			mBillingService.checkBillingSupported();
			break;
		case CMD_REQUEST_PURCHASE:
			mBillingService.requestPurchase(mParams, mDeveloperPayload);
			break;
		default:
			break;
		}
		
		// Resetting to CMD_NONE keeps a later onStart, after the activity was stopped and shown
		// again, from sending the command a second time.
		mCmd = Commands.CMD_NONE;
	}	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Stop listening for responses to our billing requests
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unbind from the billing service when we are going away
		mBillingService.unbind();
	}
	
	/**
	 * A {@link PurchaseObserver} is used to get callbacks when the billing service sends messages to
	 * this application; purchase results are forwarded to Unity.
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver
	{
		public DungeonsPurchaseObserver(Handler handler)
		{
			super(PurchaseActivity.this, handler);
		}
		
		@Override
		public void onBillingSupported(boolean supported)
		{
			Log.d(TAG, "Billing supported = " + supported);
		}
	
		@Override
		public void onPurchaseStateChange(String signedData, String signature)
		{
			// If a put throws, the error is logged and the partly filled object is still sent to
			// Unity.
			JSONObject json = new JSONObject();
			
			try {
				json.put("signed_data", signedData);
				json.put("signature", signature);
			}
			catch (JSONException e) {
				Log.e(TAG, "JSON Exeption");
			}
			
			String result = json.toString();
			UnityPlayer.UnitySendMessage("GameCore", "_onReceiveGooglePlayReceipt", result);
			
			Log.d(TAG, "Data sended to Unity");
			
			PurchaseActivity.this.finish();
		}
	
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
		{
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// On RESULT_OK the activity stays open, waiting for onPurchaseStateChange to finish
			// it.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			}
			else 
			if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				PurchaseActivity.this.finish();
				Log.i(TAG, "user canceled purchase");
			} 
			else 
			{
				PurchaseActivity.this.finish();
				Log.i(TAG, "purchase failed");
			}
		}
	
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}
}
