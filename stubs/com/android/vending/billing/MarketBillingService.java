/*
 * Stand-in for the Play Store's in-app billing service (version 2), which the host example binds for
 * com.android.vending.billing.MarketBillingService.BIND as the device would. Billing is supported and
 * each purchase gets a buy page, but the buyer never pays: the page ends in RESULT_USER_CANCELED. Only
 * a test makes it paid, by overriding paid(); then it answers RESULT_OK, notifies the purchase and, on
 * GET_PURCHASE_INFORMATION, sends the order's JSON with a signature made from it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final String TAG = "MarketBillingService";
	private final Context context;
	private final Map<String, JSONObject> orders = new HashMap<>();
	private long lastRequestId;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	protected boolean paid() {
		return false;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Log.i(TAG, method + " " + request);
		long requestId = ++lastRequestId;
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				Intent buyPage = new Intent("com.android.vending.billing.BUY").putExtra("ITEM_ID", request.getString("ITEM_ID"));
				reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, buyPage, 0));
				broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", paid() ? 0 : 1));
				if (paid()) {
					String notificationId = "notification-" + requestId;
					orders.put(notificationId, new JSONObject().put("notificationId", notificationId).put("productId", request.getString("ITEM_ID"))
							.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")).put("purchaseState", 0));
					broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray sent = new JSONArray();
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					sent.put(orders.get(notificationId));
				}
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", sent).toString();
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8));
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
						.putExtra("inapp_signature", Base64.encodeToString(digest, Base64.NO_WRAP)));
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					Log.i(TAG, "confirmed " + notificationId + " " + orders.remove(notificationId));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	private void broadcast(Intent intent) {
		Log.i(TAG, "broadcast " + intent.getAction() + " " + intent.getExtras());
		context.sendBroadcast(intent);
	}
}
