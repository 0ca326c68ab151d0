package com.midavex.etherlords;

import static com.midavex.etherlords.EoUnityPlayerActivityTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.MarketBillingService;
import com.midavex.etherlords.purchase.PurchaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final HostExample host = new HostExample();

	/** The Play Store's stand-in as a buyer who pays: only tests make it. */
	private void paidStore() {
		// Must be set before the line that starts the purchase; the unpaid test leaves it unset,
		// and its purchase ends canceled.
		host.store = new MarketBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			protected boolean paid() {
				return true;
			}
		};
	}

	/** The receipt that Unity got, checked against the order that the store confirmed. */
	private static void assertReceipt(String gameObject, String product, String payload) throws Exception {
		String unity = log("Unity");
		String prefix = gameObject + "._onReceiveGooglePlayReceipt(";
		assertTrue(unity, unity.startsWith(prefix));
		// The receipt is the text between the prefix and the last character, the closing
		// parenthesis, parsed as JSON: GameCore._onReceiveGooglePlayReceipt({...}) gives {...}.
		JSONObject receipt = new JSONObject(unity.substring(prefix.length(), unity.length() - 1));
		// signed_data is itself a JSON string holding the orders array; only the first order is
		// checked, as one purchase makes one order.
		JSONObject order = new JSONObject(receipt.getString("signed_data")).getJSONArray("orders").getJSONObject(0);
		assertEquals(product, order.getString("productId"));
		assertEquals(payload, order.getString("developerPayload"));
		// The signature must be the one the store broadcast, and the order's notification id must
		// have been confirmed back to the store.
		assertTrue(log("MarketBillingService").contains("inapp_signature=" + receipt.getString("signature")));
		assertTrue(log("MarketBillingService").contains("confirmed " + order.getString("notificationId")));
	}

	private static boolean destroyed(Class<?> activity) {
		// True when the lifecycle log names an instance of the class and the log's text ends with
		// DESTROYED.
		return log("LifecycleMonitor").contains(activity.getName() + "@") && log("LifecycleMonitor").endsWith("DESTROYED");
	}

	@Test
	public void purchaseActivityChecksBillingSupport() throws Exception {
		host.line("PurchaseStarter.Run 1 x x");
		assertTrue(log("PurchaseActivity").contains("Billing supported = true"));
	}

	@Test
	public void unpaidPurchaseOpensTheBuyPageAndEndsCanceled() throws Exception {
		host.line("PurchaseStarter.Run 2 gold_pack payload-1");
		// The second screen the host recorded must be the store's buy page.
		assertEquals("com.android.vending.billing.BUY", host.screens.get(1).getAction());
		assertTrue(log("PurchaseActivity").contains("gold_pack: RESULT_USER_CANCELED"));
		// A canceled purchase must send nothing to Unity.
		assertEquals("", log("Unity"));
		assertTrue(destroyed(PurchaseActivity.class));
	}

	@Test
	public void paidPurchaseSendsTheReceiptToGameCore() throws Exception {
		paidStore();
		host.line("PurchaseStarter.Run 2 gold_pack payload-1");
		assertReceipt("GameCore", "gold_pack", "payload-1");
		assertTrue(destroyed(PurchaseActivity.class));
	}

	@Test
	public void launchCommandPurchasesOnceForTheCallbackObject() throws Exception {
		paidStore();
		// The purchase is given as separate launch lines before the activity is made, and the
		// receipt is checked only after setUnityCallbackObjectName names Game as its receiver.
		host.line("COMMAND 2");
		host.line("PARAMS gold_pack");
		host.line("DEVELOPER_PAYLOAD payload-2");
		host.activity();
		// Stopping and restarting must not start the purchase again: exactly one REQUEST_PURCHASE
		// may reach the store.
		host.activity.onStop();
		host.activity.onStart();
		host.line("setUnityCallbackObjectName Game");
		assertReceipt("Game", "gold_pack", "payload-2");
		assertEquals(1, ShadowLog.getLogsForTag("MarketBillingService").stream().filter(item -> item.msg.startsWith("REQUEST_PURCHASE")).count());
		assertTrue(destroyed(EoUnityPlayerActivity.class));
	}
}
