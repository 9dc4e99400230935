/*
 * Checks AppBillingManager's billing flow as Unity calls it: setup and reconnect, product and
 * order queries, purchase, purchase verification, consumption, subscription validity and order
 * finishing. Outcomes are steered with static fields of GoogleBillingUtil (paid) and
 * VerifyPurchaseUtil (verifyState, autoRenewing, subscriptionPeriodMillis) and with manifest
 * meta-data, all reset by BridgeTest before each test. Results are read back as the JSON payloads
 * sent to Unity methods such as _OnInitComplete, _OnPurchaseComplete and _OnVerifyComplete, and
 * most tests run the main looper with idle before reading them.
 */
package com.galvatix.library;

import static org.junit.Assert.*;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppBillingManagerTest extends BridgeTest {
    /**
     * Three entries; the one with an empty sku and no type is expected to be left out, so product
     * results list only coins and vip.
     */
    private static final String SKUS = "[{\"sku\":\"coins\",\"type\":1},{\"sku\":\"\"},{\"sku\":\"vip\",\"type\":2}]";

    /**
     * Sets the handler and product list, then idles so the connection completes before the test
     * continues.
     */
    private static AppBillingManager billing(String skus) {
        AppBillingManager billing = AppBillingManager.Instance();
        billing.unitySetupBilling("Billing", skus);
        idle();
        return billing;
    }

    private static JSONObject json(String method) throws Exception {
        return new JSONObject(last(method));
    }

    private static JSONObject products() throws Exception {
        // This payload is URL-encoded, so it is decoded as UTF-8 before parsing.
        return new JSONObject(URLDecoder.decode(last("_OnProductQueryComplete"), "UTF-8"));
    }

    /** Pays for the product in a test's own call and returns Unity's purchase result. */
    private static JSONObject buy(AppBillingManager billing, String sku, boolean subscription) throws Exception {
        // paid must be set before the call; without it a purchase ends as canceled with code 1.
        GoogleBillingUtil.paid = true;
        if (subscription) billing.purchaseSubs(sku);
        else billing.purchase(sku);
        idle();
        // idle runs the purchase and its verification, so both results are sent by the time this
        // returns.
        return json("_OnPurchaseComplete");
    }

    @Test
    public void setsUpAndReconnects() throws Exception {
        AppBillingManager billing = billing(SKUS);
        assertTrue(billing.isConnection());
        billing.reSetupBilling();
        idle();
        billing.reconnect();
        idle();
        // One successful init result each from setup, reSetupBilling and reconnect.
        assertEquals(List.of("{\"result\":true,\"code\":0}", "{\"result\":true,\"code\":0}", "{\"result\":true,\"code\":0}"),
                sent("_OnInitComplete"));
    }

    @Test
    public void notReadyUntilActivityArrives() throws Exception {
        Field instance = AppBillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes Instance create a fresh manager while no Unity activity
        // exists.
        instance.set(null, null);
        UnityPlayer.currentActivity = null;
        AppBillingManager billing = billing("not json");
        billing.unitySetupBilling("Billing", SKUS);
        // Unparsable product JSON is expected to give -10003, and valid JSON with no activity
        // -10001.
        assertEquals(List.of("{\"result\":false,\"code\":-10003}", "{\"result\":false,\"code\":-10001}"), sent("_OnInitComplete"));
        assertFalse(billing.isConnection());
        billing.queryProducts();
        billing.queryOrders();
        billing.purchase("coins");
        billing.consume("early");
        billing.orderFinish("GPA.0");
        // While billing is not ready, every request is answered at once with a failure, without
        // running the looper.
        assertFalse(products().getBoolean("result"));
        assertEquals("{\"orders\":[]}", last("_OnOrderQueryComplete"));
        assertTrue(last("_OnPurchaseComplete").startsWith("{\"code\":-1,\"message\":\"Billing is not ready.\""));
        assertEquals("{\"code\":-1,\"token\":\"early\"}", last("_OnConsumeComplete"));
        // Starting a Unity activity is expected to finish the pending setup by itself, with no
        // further call.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals("{\"result\":true,\"code\":0}", last("_OnInitComplete"));
    }

    @Test
    public void queriesProductsSplitByType() throws Exception {
        billing(SKUS).queryProducts();
        idle();
        assertEquals(1, sent("_OnProductQueryComplete").size());
        JSONArray list = products().getJSONArray("products");
        // priceValue comes from micros: 990000 / 1,000,000 = 0.99, written with six decimals.
        assertEquals("{\"productId\":\"coins\",\"priceDisplay\":\"$0.99\",\"currencyCode\":\"USD\","
                + "\"priceAmountMicros\":990000,\"priceValue\":\"0.990000\"}", list.get(0).toString());
        assertEquals("vip", list.getJSONObject(1).getString("productId"));
        assertTrue(products().getBoolean("result"));
    }

    @Test
    public void productQueryCompletesOnceAfterBothBranches() throws Exception {
        AppBillingManager billing = billing(SKUS);
        billing.queryProducts();
        billing.queryProducts();
        // A subscription query failure (code 6) during two overlapping queries still yields
        // exactly one completion, result false, with the in-app products kept.
        billing.onQueryFail(6, "subs", null);
        idle();
        assertEquals(1, sent("_OnProductQueryComplete").size());
        assertEquals("{\"result\":false,\"products\":[{\"productId\":\"coins\"", products().toString().substring(0, 48));
        billing("[]").queryProducts();
        // An empty product list completes at once, with no idle, with result true.
        assertEquals("{\"result\":true,\"products\":[]}", products().toString());
    }

    @Test
    public void queriesOwnedOrders() throws Exception {
        AppBillingManager billing = billing(SKUS);
        billing.queryOrders();
        idle();
        assertEquals("{\"orders\":[]}", last("_OnOrderQueryComplete"));
        JSONObject bought = buy(billing, "vip", true);
        billing.queryOrders();
        idle();
        JSONObject order = json("_OnOrderQueryComplete").getJSONArray("orders").getJSONObject(0);
        assertEquals("vip", order.getString("productId"));
        assertEquals(bought.getString("token"), order.getString("token"));
        // The owned order carries the same token and orderId the purchase result reported.
        assertEquals(bought.getString("orderId"), order.getString("orderId"));
    }

    @Test
    public void unpaidOrUnknownPurchasesFail() throws Exception {
        AppBillingManager billing = billing(SKUS);
        billing.purchase("coins");
        // Both calls run without paid; buying the in-app product as a subscription fails with code
        // 4, not a cancel, and neither call is verified.
        billing.purchaseSubs("coins");
        idle();
        List<String> results = sent("_OnPurchaseComplete");
        assertTrue(results.get(0).startsWith("{\"code\":1,\"message\":\"Purchase Canceled\""));
        assertTrue(results.get(1).startsWith("{\"code\":4,\"message\":\"Purchase Failed! SDK Code = 4\""));
        assertNull(last("_OnVerifyComplete"));
    }

    @Test
    public void paidPurchaseIsVerifiedThroughFineboost() throws Exception {
        JSONObject bought = buy(billing(SKUS), "coins", false);
        assertEquals(0, bought.getInt("code"));
        assertEquals("coins", bought.getString("productId"));
        JSONObject verify = json("_OnVerifyComplete");
        assertEquals(0, verify.getInt("code"));
        JSONObject info = verify.getJSONObject("info");
        // A verified purchase gives state 200 and purchaseState 0, echoes token and signature, and
        // logs purchase_first as the latest analytics event.
        assertEquals(200, info.getInt("state"));
        assertEquals(0, info.getInt("purchaseState"));
        assertEquals(bought.getString("token"), info.getString("purchaseToken"));
        assertEquals(bought.getString("signature"), info.getString("signature"));
        assertEquals("event purchase_first {}", logs("YFDataAgent").get(logs("YFDataAgent").size() - 1));
    }

    @Test
    public void verificationRejectsOrRunsLocally() throws Exception {
        // A 401 from verification is passed to Unity and suppresses purchase_first.
        VerifyPurchaseUtil.verifyState = 401;
        buy(billing(SKUS), "coins", false);
        assertEquals(401, json("_OnVerifyComplete").getJSONObject("info").getInt("state"));
        assertFalse(logs("YFDataAgent").contains("event purchase_first {}"));
        // With the meta-data switch off, verification runs locally, reports 200 with the order's
        // id and logs purchase_first.
        metaData("CDPLATFORMKIT_GOOGLE_PLAY_BILLING_FINEBOOST_VERIFY", "false");
        JSONObject bought = buy(billing(SKUS), "coins", false);
        JSONObject info = json("_OnVerifyComplete").getJSONObject("info");
        assertEquals(200, info.getInt("state"));
        assertEquals(bought.getString("orderId"), info.getString("orderId"));
        assertTrue(logs("YFDataAgent").contains("event purchase_first {}"));
    }

    @Test
    public void consumesOwnedTokensOnce() throws Exception {
        AppBillingManager billing = billing(SKUS);
        String token = buy(billing, "coins", false).getString("token");
        String subToken = buy(billing, "vip", true).getString("token");
        for (String t : new String[]{token, token, "unknown", subToken}) billing.consume(t);
        idle();
        // Consuming an owned in-app token reports code 0 both times; an unknown token and a
        // subscription token report 8.
        assertEquals(List.of("{\"code\":0,\"token\":\"" + token + "\"}",
                "{\"code\":0,\"token\":\"" + token + "\"}", "{\"code\":8,\"token\":\"unknown\"}",
                "{\"code\":8,\"token\":\"" + subToken + "\"}"), sent("_OnConsumeComplete"));
    }

    @Test
    public void validatesVerifiedSubscription() throws Exception {
        AppBillingManager billing = billing(SKUS);
        String token = buy(billing, "vip", true).getString("token");
        billing.validSubscription("vip", token);
        idle();
        assertEquals("{\"productId\":\"vip\",\"isValid\":true,\"isComplete\":true}", last("_OnOrderValidComplete"));
    }

    @Test
    public void subscriptionValidityBranches() throws Exception {
        // With no auto-renew, a negative period is expected to make the purchase expired and a
        // 60,000 ms period a running one.
        VerifyPurchaseUtil.autoRenewing = false;
        VerifyPurchaseUtil.subscriptionPeriodMillis = -1;
        AppBillingManager billing = billing(SKUS);
        String expired = buy(billing, "vip", true).getString("token");
        VerifyPurchaseUtil.subscriptionPeriodMillis = 60_000;
        String running = buy(billing, "vip", true).getString("token");
        String inApp = buy(billing, "coins", false).getString("token");
        String[][] cases = {{"vip", expired, "false"}, {"vip", running, "true"}, {"coins", inApp, "false"},
                {"vip", "unknown", "false"}};
        for (String[] c : cases) {
            billing.validSubscription(c[0], c[1]);
            idle();
            // The token is the assertion message, so a failing case names itself.
            assertEquals(c[1], Boolean.parseBoolean(c[2]), json("_OnOrderValidComplete").getBoolean("isValid"));
        }
        metaData("CDPLATFORMKIT_GOOGLE_PLAY_BILLING_FINEBOOST_VERIFY", "false");
        billing.reSetupBilling();
        idle();
        billing.validSubscription("vip", "unknown");
        // With the switch off and setup rerun, even an unknown token is reported valid, and the
        // result arrives with no idle.
        assertEquals("{\"productId\":\"vip\",\"isValid\":true,\"isComplete\":true}", last("_OnOrderValidComplete"));
    }

    @Test
    public void finishesOrders() {
        AppBillingManager billing = billing(SKUS);
        billing.orderFinish("GPA.1");
        billing.orderFinish("");
        List<String> logs = logs("Billing");
        assertEquals("order GPA.1 status 1", logs.get(logs.size() - 1));
        // An empty order id writes no status line.
        assertFalse(logs.contains("order  status 1"));
    }
}
