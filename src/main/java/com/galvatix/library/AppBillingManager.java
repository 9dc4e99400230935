/*
 * Connects a Unity game to Google Play Billing through GoogleBillingUtil, with optional server
 * verification through VerifyPurchaseUtil, and reports every outcome to a named Unity object as
 * JSON through UnitySendMessage. Unity first calls unitySetupBilling with a SKU list. That call
 * splits the SKUs by type and starts setup on the UI thread once an Activity is known; the setup
 * result arrives through the onSetup* callbacks. Product and order queries each send separate
 * in-app and subscription requests and merge their callbacks into one active request object, which
 * goes to Unity when both branches are done. A successful purchase is reported, held by token in
 * pendingPurchases until a verify result is built, and then followed by a verify message. One lock
 * guards the setup flags, the active queries and the pending-purchase map, which both the public
 * methods and the SDK callbacks use.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton registered as the listener for every GoogleBillingUtil and VerifyPurchaseUtil callback
 * in setupOnUiThread. Each SDK result lands in one of the on* methods below and is turned into a
 * callUnity* message.
 */
public class AppBillingManager implements
        GoogleBillingUtil.OnStartSetupFinishedListener,
        GoogleBillingUtil.OnQueryFinishedListener,
        GoogleBillingUtil.OnConsumeFinishedListener,
        VerifyPurchaseUtil.OnVerifyPurchaseListener,
        GoogleBillingUtil.OnQueryHistoryQurchaseListener,
        GoogleBillingUtil.OnQuerySubValidListener,
        GoogleBillingUtil.OnQueryPurchasesAsyncListener,
        GoogleBillingUtil.OnPurchaseFinishedListener {

    private static final String TAG = "GalvaTixBilling";

    /**
     * Manifest meta-data keys read by getBooleanMetaData during setup. The first turns on
     * server-side purchase verification; the second is read only to log a warning.
     */
    private static final String META_BILLING_FINEBOOST_VERIFY =
            "CDPLATFORMKIT_GOOGLE_PLAY_BILLING_FINEBOOST_VERIFY";
    private static final String META_BILLING_AUTO_CONSUME =
            "CDPLATFORMKIT_GOOGLE_PLAY_BILLING_AUTO_CONSUME";
    /**
     * Unity method names. callUnity passes them unchanged as the method argument of
     * UnitySendMessage, so the Unity object must define methods with exactly these names.
     */
    private static final String INIT_COMPLETE = "_OnInitComplete";
    private static final String PRODUCT_QUERY_COMPLETE = "_OnProductQueryComplete";
    private static final String ORDER_QUERY_COMPLETE = "_OnOrderQueryComplete";
    private static final String ORDER_VALID_COMPLETE = "_OnOrderValidComplete";
    private static final String PURCHASE_COMPLETE = "_OnPurchaseComplete";
    private static final String CONSUME_COMPLETE = "_OnConsumeComplete";
    private static final String VERIFY_COMPLETE = "_OnVerifyComplete";
    private static final String COMMON_EVENT_FIRST_PURCHASE = "purchase_first";

    /**
     * An SKU entry whose "type" field equals this value goes to subSkus. Any other value,
     * including a missing field read as 0, makes it an in-app SKU.
     */
    private static final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    /**
     * Code 0 means success in purchase and purchaseState payloads. Verify state 200 together with
     * purchase state 0 is what triggers the first-purchase telemetry in
     * trackFirstPurchaseIfVerified.
     */
    private static final int PURCHASE_STATE_SUCCESS = 0;
    private static final int VERIFY_STATE_SUCCESS = 200;

    /**
     * Negative local error codes, kept apart from SDK codes: no Activity for setup, a thrown
     * exception, and a pending purchase whose SDK code was 0.
     */
    private static final int ERROR_NO_ACTIVITY = -10001;
    private static final int ERROR_EXCEPTION = -10003;
    private static final int ERROR_PURCHASE_PENDING = -10004;

    /**
     * Volatile, so the double-checked locking in Instance publishes a fully constructed object to
     * other threads.
     */
    private static volatile AppBillingManager instance;

    /**
     * Guards setupRequested, setupInProgress, both active query requests and pendingPurchases. The
     * on* handlers pick up a finished request under the lock and send it to Unity only after
     * releasing it.
     */
    private final Object lock = new Object();
    /**
     * Purchases reported to Unity but not yet verified, keyed by purchase token. An entry is
     * removed when verification is skipped, when it fails to start, or when buildVerifiedInfo
     * builds a result with the same token.
     */
    private final Map<String, PurchaseInfo> pendingPurchases = new HashMap<>();

    /**
     * Volatile, so a write from onActivityAvailable or currentActivity is visible to later reads
     * on any thread.
     */
    private volatile Activity activity;
    /**
     * Name of the target Unity GameObject. While it is null or empty, callUnity drops every
     * message.
     */
    private String unityObjectName;

    /**
     * Built in setupOnUiThread and null until then. Public methods read it once into a local
     * variable, so a rebuild cannot swap it in the middle of a call.
     */
    private GoogleBillingUtil googleBillingUtil;
    /**
     * Non-null only when the verify meta-data flag is on. Otherwise purchases and subscription
     * checks are answered locally as valid.
     */
    private VerifyPurchaseUtil verifyPurchaseUtil;

    /**
     * fineboostVerifyEnabled is read from meta-data on each setup. setupRequested turns true once
     * unitySetupBilling parses its SKUs, and no setup runs before that. setupInProgress is set in
     * runSetup and cleared by any onSetup* callback or a setup exception, which prevents
     * overlapping setups.
     */
    private boolean fineboostVerifyEnabled;
    private boolean setupRequested;
    private boolean setupInProgress;

    /**
     * Replaced as whole arrays by unitySetupBilling and handed to the billing builder at setup. An
     * empty array means that branch of a product or order query counts as already done.
     */
    private String[] inAppSkus = new String[0];
    private String[] subSkus = new String[0];

    /**
     * The one active query of each kind. While one is non-null, a second queryProducts or
     * queryOrders call returns without sending anything. The callUnity* sender clears the field
     * when it replies.
     */
    private QueryProductsRequest queryProductsRequest;
    private QueryOrdersRequest queryOrderRequest;

    /**
     * Creates the singleton lazily. The second null check inside the class lock stops two threads
     * that both saw null from creating two instances.
     */
    public static AppBillingManager Instance() {
        if (instance == null) {
            synchronized (AppBillingManager.class) {
                if (instance == null) {
                    instance = new AppBillingManager();
                }
            }
        }

        return instance;
    }

    /**
     * Records the Activity and starts setup now if it was requested, never built and is not
     * running. This covers a unitySetupBilling call that found no Activity: runSetup then reports
     * ERROR_NO_ACTIVITY without marking setup in progress. A null activity is ignored and the
     * previous one is kept.
     */
    public void onActivityAvailable(Activity activity) {
        if (activity == null) {
            return;
        }

        this.activity = activity;

        synchronized (lock) {
            if (!setupRequested || googleBillingUtil != null || setupInProgress) {
                return;
            }
        }

        runSetup();
    }

    /**
     * Parses a JSON array of objects with "sku" and an optional "type", splits them into in-app
     * and subscription lists, marks setup requested and runs it. Example:
     * [{"sku":"gold"},{"sku":"vip","type":2},{"sku":""}] gives inAppSkus [gold] and subSkus [vip];
     * the empty SKU is skipped. A null argument is treated as an empty array. Malformed JSON
     * reports init failure with ERROR_EXCEPTION and leaves the earlier SKU arrays and
     * setupRequested untouched.
     */
    public void unitySetupBilling(String unityObjectName, String skuJson) {
        // Stored before parsing, so even a parse failure below can reach Unity through
        // callUnityInit.
        this.unityObjectName = unityObjectName;

        if (skuJson == null) {
            skuJson = "[]";
        }

        try {
            JSONArray items = new JSONArray(skuJson);
            List<String> inAppList = new ArrayList<>();
            List<String> subsList = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String sku = item.optString("sku", "");

                if (sku.length() == 0) {
                    continue;
                }

                if (item.optInt("type", 0) == PRODUCT_TYPE_SUBSCRIPTION) {
                    subsList.add(sku);
                } else {
                    inAppList.add(sku);
                }
            }

            inAppSkus = inAppList.toArray(new String[0]);
            subSkus = subsList.toArray(new String[0]);

            synchronized (lock) {
                setupRequested = true;
            }

            runSetup();
        } catch (Exception e) {
            Log.e(TAG, "Billing setup parse failed.", e);
            callUnityInit(false, ERROR_EXCEPTION);
        }
    }

    /**
     * Any Throwable from isReady is logged and treated as not connected, so callers fall back to
     * their not-ready replies.
     */
    public boolean isConnection() {
        try {
            GoogleBillingUtil util = googleBillingUtil;
            return util != null && util.isReady();
        } catch (Throwable e) {
            Log.w(TAG, "Billing readiness check failed.", e);
            return false;
        }
    }

    /**
     * Queries in-app and/or subscription details, depending on which SKU lists are non-empty.
     * Results arrive in onQuerySuccess, onQueryFail or onQueryError and are merged into the shared
     * request before a single reply to Unity. If billing is not connected, Unity gets result false
     * with no products at once.
     */
    public void queryProducts() {
        GoogleBillingUtil util = googleBillingUtil;

        if (util == null || !isConnection()) {
            callUnityQuery(QueryProductsRequest.failed());
            return;
        }

        QueryProductsRequest request = new QueryProductsRequest();

        synchronized (lock) {
            if (queryProductsRequest != null) {
                return;
            }

            // A branch with no SKUs is marked ready up front, because no callback will come for
            // it. Example: two in-app SKUs and no subscriptions give iapReady false and subReady
            // true, so only the in-app query runs and its callback completes the request.
            request.iapReady = inAppSkus.length == 0;
            request.subReady = subSkus.length == 0;
            request.success = true;
            request.productInfos = new JSONArray();
            queryProductsRequest = request;
        }

        // With no SKUs at all nothing is queried, and Unity gets result true with an empty product
        // list.
        if (request.iapReady && request.subReady) {
            callUnityQuery(request);
            return;
        }

        try {
            if (!request.iapReady) {
                util.queryInventoryInApp();
            }
            if (!request.subReady) {
                util.queryInventorySubs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Billing product query failed.", e);
            request.success = false;
            request.iapReady = true;
            request.subReady = true;
            callUnityQuery(request);
        }
    }

    /**
     * Uses the same two-branch pattern as queryProducts, but for owned purchases; results arrive
     * in onQueryPurchasesAsyncCallback. The Unity payload carries only an orders array, so
     * not-connected and query-failure cases both reach Unity as an empty list.
     */
    public void queryOrders() {
        GoogleBillingUtil util = googleBillingUtil;

        if (util == null || !isConnection()) {
            // A new QueryOrdersRequest starts with both branches ready and no orders, so this
            // reports an empty list at once.
            callUnityOrder(new QueryOrdersRequest());
            return;
        }

        QueryOrdersRequest request = new QueryOrdersRequest();

        synchronized (lock) {
            if (queryOrderRequest != null) {
                return;
            }

            request.iapReady = inAppSkus.length == 0;
            request.subReady = subSkus.length == 0;
            request.orders = new JSONArray();
            queryOrderRequest = request;
        }

        if (request.iapReady && request.subReady) {
            callUnityOrder(request);
            return;
        }

        try {
            if (!request.iapReady) {
                util.queryPurchasesInApp();
            }
            if (!request.subReady) {
                util.queryPurchasesSubs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Billing order query failed.", e);
            request.iapReady = true;
            request.subReady = true;
            callUnityOrder(request);
        }
    }

    /**
     * Launches the in-app purchase flow on the UI thread; the result comes back through the
     * OnPurchaseFinishedListener methods, not from this call. Without an Activity or a connected
     * client, Unity gets code -1 at once. A throw while launching gives ERROR_EXCEPTION with the
     * exception message.
     */
    public void purchase(final String productId) {
        final Activity activity = currentActivity();
        final GoogleBillingUtil billing = googleBillingUtil;

        if (activity == null || billing == null || !isConnection()) {
            callUnityPurchase(-1, "Billing is not ready.", productId, "", "");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    billing.purchaseInApp(activity, productId);
                } catch (Throwable e) {
                    Log.e(TAG, "Billing purchase failed to launch.", e);
                    callUnityPurchase(ERROR_EXCEPTION, e.getMessage(), productId, "", "");
                }
            }
        });
    }

    /**
     * Subscription version of purchase, with the same readiness checks and error codes, calling
     * purchaseSubs on the billing client.
     */
    public void purchaseSubs(final String productId) {
        final Activity activity = currentActivity();
        final GoogleBillingUtil billing = googleBillingUtil;

        if (activity == null || billing == null || !isConnection()) {
            callUnityPurchase(-1, "Billing is not ready.", productId, "", "");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    billing.purchaseSubs(activity, productId);
                } catch (Throwable e) {
                    Log.e(TAG, "Billing subscription failed to launch.", e);
                    callUnityPurchase(ERROR_EXCEPTION, e.getMessage(), productId, "", "");
                }
            }
        });
    }

    /**
     * Consumption always comes from Unity, because setup turns auto-consume off. The outcome
     * arrives in onConsumeSuccess, onConsumeFail or onRepeatConsume. Without a client, Unity gets
     * code -1 for the token.
     */
    public void consume(String token) {
        GoogleBillingUtil util = googleBillingUtil;

        if (util == null) {
            callUnityConsume(-1, token);
            return;
        }

        try {
            util.consumeAsync(token);
        } catch (Throwable e) {
            Log.e(TAG, "Billing consume failed.", e);
            callUnityConsume(ERROR_EXCEPTION, token);
        }
    }

    /**
     * With verification off, every subscription is reported valid and complete without a network
     * call. Otherwise the answer comes to onQuerySubValidFinish or onQuerySubValidFail, and a
     * throw here reports invalid but complete.
     */
    public void validSubscription(String productId, String token) {
        if (!fineboostVerifyEnabled || verifyPurchaseUtil == null) {
            callUnitySubsValid(productId, true, true);
            return;
        }

        try {
            verifyPurchaseUtil.isValidSubscription(productId, token, this);
        } catch (Throwable e) {
            Log.e(TAG, "Billing subscription validation failed.", e);
            callUnitySubsValid(productId, false, true);
        }
    }

    /**
     * Passes the order id with status 1 to the billing client. Null or empty ids and a missing
     * client are ignored silently, and no Unity message is sent in any case.
     */
    public void orderFinish(String orderId) {
        GoogleBillingUtil util = googleBillingUtil;

        if (util == null || orderId == null || orderId.length() == 0) {
            return;
        }

        try {
            util.updateStatus(orderId, 1);
        } catch (Throwable e) {
            Log.w(TAG, "Billing order status update failed.", e);
        }
    }

    /**
     * Both simply call runSetup, which does nothing unless setup was requested and is not already
     * running. When it does run, it rebuilds the billing objects even if a client already exists.
     */
    public void reSetupBilling() {
        runSetup();
    }

    public void reconnect() {
        runSetup();
    }

    /**
     * Each onSetup* callback clears setupInProgress before reporting, so a later reSetupBilling or
     * reconnect is not blocked.
     */
    @Override
    public void onSetupSuccess() {
        synchronized (lock) {
            setupInProgress = false;
        }

        callUnityInit(true, 0);
    }

    @Override
    public void onSetupFail(int code) {
        synchronized (lock) {
            setupInProgress = false;
        }

        callUnityInit(false, code);
    }

    @Override
    public void onSetupError() {
        synchronized (lock) {
            setupInProgress = false;
        }

        callUnityInit(false, ERROR_EXCEPTION);
    }

    /**
     * Merges one branch's product details into the active request, turning each detail into a JSON
     * object. priceValue is the micros price divided by one million and formatted with the US
     * locale, so the decimal separator is always a dot; for example, 1990000 micros gives
     * "1.990000". A callback for a branch that is already ready adds nothing, so a duplicate
     * callback cannot add products twice.
     */
    @Override
    public void onQuerySuccess(String type, List<GoogleDetails> details) {
        QueryProductsRequest completedRequest = null;

        synchronized (lock) {
            QueryProductsRequest request = queryProductsRequest;

            if (request == null) {
                return;
            }

            // markProductBranchReady runs before the null check on details, so a branch with null
            // details still counts as finished.
            if (markProductBranchReady(request, type) && details != null) {
                try {
                    for (GoogleDetails detail : details) {
                        if (detail == null) {
                            continue;
                        }

                        JSONObject product = new JSONObject();
                        product.put("productId", nullToEmpty(detail.getProductId()));
                        product.put("priceDisplay", nullToEmpty(detail.getFormattedPrice()));
                        product.put("currencyCode", nullToEmpty(detail.getPriceCurrencyCode()));
                        long microsPrice = detail.getPriceAmountMicros();
                        product.put("priceAmountMicros", microsPrice);
                        product.put("priceValue",
                                String.format(Locale.US, "%f", microsPrice / 1000000.0));
                        request.productInfos.put(product);
                    }
                } catch (Exception e) {
                    request.success = false;
                    Log.e(TAG, "Billing product result parse failed.", e);
                }
            }

            // Only the callback that finishes the last open branch clears the field and sends the
            // merged result, and it sends it outside the lock.
            if (request.iapReady && request.subReady) {
                queryProductsRequest = null;
                completedRequest = request;
            }
        }

        if (completedRequest != null) {
            callUnityQuery(completedRequest);
        }
    }

    /**
     * A failed branch still counts as finished. Products gathered by the other branch are kept,
     * but the final result is reported as false.
     */
    @Override
    public void onQueryFail(int code, String type, List<GoogleDetails> details) {
        QueryProductsRequest completedRequest = null;

        synchronized (lock) {
            QueryProductsRequest request = queryProductsRequest;

            if (request == null) {
                return;
            }

            markProductBranchReady(request, type);
            request.success = false;

            if (request.iapReady && request.subReady) {
                queryProductsRequest = null;
                completedRequest = request;
            }
        }

        if (completedRequest != null) {
            callUnityQuery(completedRequest);
        }
    }

    /**
     * A general query error ends the whole request at once as failed, whatever branches were still
     * waiting.
     */
    @Override
    public void onQueryError() {
        QueryProductsRequest completedRequest;

        synchronized (lock) {
            QueryProductsRequest request = queryProductsRequest;

            if (request == null) {
                return;
            }

            request.success = false;
            request.iapReady = true;
            request.subReady = true;
            completedRequest = request;
            queryProductsRequest = null;
        }

        callUnityQuery(completedRequest);
    }

    /**
     * Turns a successful purchase into two Unity messages: a purchase message with code 0, then a
     * verify message. The purchase is held in pendingPurchases by token, so buildVerifiedInfo can
     * use its data when the verify result arrives later. If the product id or token is empty,
     * Unity gets code 6 and nothing is stored or verified.
     */
    @Override
    public void onPurchaseCompleted(int code, Purchase purchase) {
        PurchaseInfo purchaseInfo = PurchaseInfo.fromPurchase(purchase, code);

        if (purchaseInfo.productId.length() == 0 || purchaseInfo.token.length() == 0) {
            callUnityPurchase(
                    6,
                    "Purchase success did not include a product id or token.",
                    purchaseInfo.productId,
                    purchaseInfo.orderId,
                    purchaseInfo.token);
            return;
        }

        synchronized (lock) {
            pendingPurchases.put(purchaseInfo.token, purchaseInfo);
        }

        callUnityPurchase(
                PURCHASE_STATE_SUCCESS,
                "Purchase Success",
                purchaseInfo.productId,
                purchaseInfo.orderId,
                purchaseInfo.token,
                purchaseInfo.signature,
                purchaseInfo.purchaseTime);

        // Without remote verification, the purchase is reported as verified locally with state 200
        // and purchaseState 0, which also fires the first-purchase telemetry.
        if (!fineboostVerifyEnabled || verifyPurchaseUtil == null) {
            removePendingPurchase(purchaseInfo.token);
            callUnityVerify(0, buildLocalVerifyInfo(purchaseInfo, VERIFY_STATE_SUCCESS, PURCHASE_STATE_SUCCESS, 0));
            return;
        }

        // The signature from the Purchase is passed in extras. The result comes back through
        // onVerifyFinish or onVerifyError.
        try {
            Map<String, Object> extras = new HashMap<>();
            extras.put("signature", purchaseInfo.signature);
            verifyPurchaseUtil.verifyPurchase(code, purchase, extras);
        } catch (Throwable e) {
            // If verification cannot start, the purchase is treated as verified locally, as in the
            // disabled case, so Unity still gets a verify message.
            Log.e(TAG, "Billing purchase verification failed to start.", e);
            removePendingPurchase(purchaseInfo.token);
            callUnityVerify(0, buildLocalVerifyInfo(
                    purchaseInfo,
                    VERIFY_STATE_SUCCESS,
                    PURCHASE_STATE_SUCCESS,
                    0));
        }
    }

    /**
     * An SDK code of 0 is replaced with ERROR_PURCHASE_PENDING, because Unity reads 0 as a
     * completed purchase; other codes pass through. No verify message follows.
     */
    @Override
    public void onPurchasePending(int code, Purchase purchase) {
        PurchaseInfo purchaseInfo = PurchaseInfo.fromPurchase(purchase, code);

        callUnityPurchase(
                code == 0 ? ERROR_PURCHASE_PENDING : code,
                "Purchase Pending",
                purchaseInfo.productId,
                purchaseInfo.orderId,
                purchaseInfo.token);
    }

    /**
     * Cancel, failure and error callbacks carry no purchase, so product, order and token are sent
     * empty. Cancel uses code 1 and a generic error uses code 6.
     */
    @Override
    public void onPurchaseCanceled() {
        callUnityPurchase(1, "Purchase Canceled", "", "", "");
    }

    @Override
    public void onPurchaseFailed(int code) {
        callUnityPurchase(code, "Purchase Failed! SDK Code = " + code, "", "", "");
    }

    @Override
    public void onPurchaseError(String message) {
        callUnityPurchase(6, nullToEmpty(message), "", "", "");
    }

    @Override
    public void onConsumeSuccess(String token) {
        callUnityConsume(0, token);
    }

    @Override
    public void onConsumeFail(int code, String token) {
        callUnityConsume(code, token);
    }

    @Override
    public void onRepeatConsume(String token) {
        // A repeated consume is reported with code 0, the same as a success.
        callUnityConsume(0, token);
    }

    /**
     * Both verify outcomes send an outer code of 0. The SDK error code reaches only the info
     * object, where buildVerifiedInfo uses it as the billingResponse and verify-state fallback.
     */
    @Override
    public void onVerifyFinish(GooglePurchase purchase) {
        callUnityVerify(0, buildVerifiedInfo(purchase, null, 0));
    }

    @Override
    public void onVerifyError(int code, GooglePurchase purchase) {
        callUnityVerify(0, buildVerifiedInfo(purchase, null, code));
    }

    /**
     * Checks validity in order: a missing purchase or an invalid subscription is false, an
     * auto-renewing one is true, and otherwise the server time must be before expiry. Example:
     * server time 1000 and expiry 2000 give true; equal times give false. Every path reports
     * isComplete true.
     */
    @Override
    public void onQuerySubValidFinish(GooglePurchase purchase) {
        if (purchase == null) {
            callUnitySubsValid("", false, true);
            return;
        }

        if (!purchase.isValidSub()) {
            callUnitySubsValid(nullToEmpty(purchase.getProductId()), false, true);
            return;
        }

        if (purchase.isAutoRenewing()) {
            callUnitySubsValid(nullToEmpty(purchase.getProductId()), true, true);
            return;
        }

        long nowTimestamp = purchase.getServerTimeMillis();
        long expireTimestamp = purchase.getExpiryTimeMillis();
        callUnitySubsValid(
                nullToEmpty(purchase.getProductId()),
                nowTimestamp < expireTimestamp,
                true);
    }

    /**
     * Every failure reports isValid false; isComplete is false only when the error code is 100.
     */
    @Override
    public void onQuerySubValidFail(String productId, int errorCode, String message) {
        callUnitySubsValid(productId, false, errorCode != 100);
    }

    /**
     * Order version of onQuerySuccess. Each owned purchase with both a product id and a token
     * becomes an order object in the active request, and the merged list goes to Unity once both
     * branches are ready. A parse error stops adding orders for this branch but does not fail the
     * query.
     */
    @Override
    public void onQueryPurchasesAsyncCallback(String type, List<Purchase> purchases) {
        QueryOrdersRequest completedRequest = null;

        synchronized (lock) {
            QueryOrdersRequest request = queryOrderRequest;

            if (request == null) {
                return;
            }

            if (markOrderBranchReady(request, type) && purchases != null) {
                try {
                    for (Purchase purchase : purchases) {
                        // The 0 fills fromPurchase's billingResponse parameter only; the order
                        // objects built here do not include that field.
                        PurchaseInfo purchaseInfo = PurchaseInfo.fromPurchase(purchase, 0);

                        if (purchaseInfo.productId.length() == 0 || purchaseInfo.token.length() == 0) {
                            continue;
                        }

                        JSONObject order = new JSONObject();
                        order.put("orderId", purchaseInfo.orderId);
                        order.put("productId", purchaseInfo.productId);
                        order.put("token", purchaseInfo.token);
                        order.put("signature", purchaseInfo.signature);
                        order.put("purchaseTime", purchaseInfo.purchaseTime);
                        request.orders.put(order);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Billing order result parse failed.", e);
                }
            }

            if (request.iapReady && request.subReady) {
                queryOrderRequest = null;
                completedRequest = request;
            }
        }

        if (completedRequest != null) {
            callUnityOrder(completedRequest);
        }
    }

    @Override
    public void onPurchaseHistoryResponse(String type, int code, List<Purchase> purchases) {
    }

    /**
     * Reports ERROR_NO_ACTIVITY when no Activity is known, without setting setupInProgress, so a
     * later onActivityAvailable can retry. Otherwise it claims setupInProgress under the lock and
     * builds the billing objects on the UI thread. A call before unitySetupBilling, or while a
     * setup is running, does nothing.
     */
    private void runSetup() {
        final Activity activity = currentActivity();

        if (activity == null) {
            callUnityInit(false, ERROR_NO_ACTIVITY);
            return;
        }

        synchronized (lock) {
            if (!setupRequested || setupInProgress) {
                return;
            }

            setupInProgress = true;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupOnUiThread(activity);
            }
        });
    }

    /**
     * Reads both meta-data flags and builds VerifyPurchaseUtil only if verification is on. It then
     * builds GoogleBillingUtil with auto-consume off, the current SKU arrays and this object as
     * every listener. The outcome is reported later by onSetupSuccess, onSetupFail or
     * onSetupError; only a Throwable here clears setupInProgress directly.
     */
    private void setupOnUiThread(Activity activity) {
        try {
            fineboostVerifyEnabled = getBooleanMetaData(
                    activity,
                    META_BILLING_FINEBOOST_VERIFY,
                    false);

            boolean autoConsume = getBooleanMetaData(
                    activity,
                    META_BILLING_AUTO_CONSUME,
                    false);
            // Auto-consume is always passed as false; the flag only produces this warning, because
            // consumption is driven by Unity through consume(token).
            if (autoConsume) {
                Log.w(TAG, "CDPlatformKit ignores Billing autoConsume because Unity consumes explicitly.");
            }

            if (fineboostVerifyEnabled) {
                verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                        .setMaxVerifyTime(60)
                        .setOnVerifyPurchaseListener(this)
                        .build(activity);
            } else {
                verifyPurchaseUtil = null;
            }

            // Receives the SKU arrays current at this point. unitySetupBilling assigns new arrays
            // rather than editing these, and runs setup again afterwards.
            googleBillingUtil = GoogleBillingUtil.getInstance()
                    .setDebugAble(Helper.Instance().isDebug())
                    .setAutoConsumeAsync(false)
                    .setAutoVerifyPurchase(null)
                    .setInAppSKUS(inAppSkus)
                    .setSubsSKUS(subSkus)
                    .setOnStartSetupFinishedListener(this)
                    .setOnQueryFinishedListener(this)
                    .setOnPurchaseFinishedListener(this)
                    .setOnConsumeFinishedListener(this)
                    .setOnQueryHistoryQurchaseListener(this)
                    .setOnQueryPurchasesAsyncListener(this)
                    .build(activity);
        } catch (Throwable e) {
            synchronized (lock) {
                setupInProgress = false;
            }

            Log.e(TAG, "Billing setup failed.", e);
            callUnityInit(false, ERROR_EXCEPTION);
        }
    }

    /**
     * Prefers the stored Activity, else falls back to UnityPlayer.currentActivity and caches a
     * non-null result. Any Throwable while reading the Unity field is treated as no Activity.
     */
    private Activity currentActivity() {
        Activity current = activity;

        if (current != null) {
            return current;
        }

        try {
            current = UnityPlayer.currentActivity;
        } catch (Throwable e) {
            current = null;
        }

        if (current != null) {
            activity = current;
        }

        return current;
    }

    /**
     * Marks the branch named by type as finished and returns true only if it was not finished
     * already. "subs" and "inapp" pick one branch; any other type, or null, marks both. Example: a
     * second "inapp" callback returns false, so its details are skipped.
     */
    private boolean markProductBranchReady(QueryProductsRequest request, String type) {
        if ("subs".equals(type)) {
            if (request.subReady) {
                return false;
            }

            request.subReady = true;
            return true;
        }

        if ("inapp".equals(type)) {
            if (request.iapReady) {
                return false;
            }

            request.iapReady = true;
            return true;
        }

        request.iapReady = true;
        request.subReady = true;
        return true;
    }

    /**
     * Sends the request to Unity once both branches are ready; callUnityQuery then clears the
     * active product query.
     */
    private void maybeCompleteProductQuery(QueryProductsRequest request) {
        if (request.iapReady && request.subReady) {
            callUnityQuery(request);
        }
    }

    /**
     * Order version of markProductBranchReady, with the same rules for "subs", "inapp" and other
     * types.
     */
    private boolean markOrderBranchReady(QueryOrdersRequest request, String type) {
        if ("subs".equals(type)) {
            if (request.subReady) {
                return false;
            }

            request.subReady = true;
            return true;
        }

        if ("inapp".equals(type)) {
            if (request.iapReady) {
                return false;
            }

            request.iapReady = true;
            return true;
        }

        request.iapReady = true;
        request.subReady = true;
        return true;
    }

    /**
     * Sends the order request once both branches are ready; callUnityOrder then clears the active
     * order query.
     */
    private void maybeCompleteOrderQuery(QueryOrdersRequest request) {
        if (request.iapReady && request.subReady) {
            callUnityOrder(request);
        }
    }

    /**
     * onPurchaseCompleted rejects empty tokens before storing, so null or empty tokens are skipped
     * here without taking the lock.
     */
    private void removePendingPurchase(String token) {
        if (token == null || token.length() == 0) {
            return;
        }

        synchronized (lock) {
            pendingPurchases.remove(token);
        }
    }

    /**
     * Builds the verify payload for a remote result. It first removes the pending purchase with
     * the same token, so each entry is used once and its data fills fields the SDK result lacks.
     * The states are read by reflection, and a missing method or a non-numeric return gives the
     * fallback. Example: a missing getPurchaseState gives -1, so a missing getState then falls
     * back to the SDK code instead of 200. Non-empty SDK fields take priority over stored ones
     * through firstNonEmpty.
     */
    private JSONObject buildVerifiedInfo(GooglePurchase purchase, PurchaseInfo fallback, int code) {
        String token = purchase != null
                ? nullToEmpty(purchase.getPurchaseToken())
                : "";
        PurchaseInfo purchaseInfo = fallback;

        synchronized (lock) {
            if (token.length() > 0) {
                PurchaseInfo pending = pendingPurchases.remove(token);
                // A fallback passed by the caller takes priority, but the pending entry is removed
                // either way.
                if (purchaseInfo == null) {
                    purchaseInfo = pending;
                }
            }
        }

        // With no SDK purchase, the result is treated as a success: purchaseState 0 and verify
        // state 200.
        int purchaseState = purchase == null
                ? PURCHASE_STATE_SUCCESS
                : invokeInt(purchase, "getPurchaseState", -1);
        int verifyState = purchase == null
                ? VERIFY_STATE_SUCCESS
                : invokeInt(purchase, "getState", purchaseState == PURCHASE_STATE_SUCCESS ? VERIFY_STATE_SUCCESS : code);
        JSONObject info = buildLocalVerifyInfo(
                purchaseInfo,
                verifyState,
                purchaseState,
                code);

        // Without an SDK purchase, the payload built from the pending entry or the fallback is
        // returned as it is.
        if (purchase == null) {
            return info;
        }

        try {
            // Example: an empty SDK order id keeps the one from the stored purchase, while a
            // non-empty SDK id replaces it.
            info.put("orderId", firstNonEmpty(nullToEmpty(purchase.getOrderId()), info.optString("orderId", "")));
            info.put("productId", firstNonEmpty(nullToEmpty(purchase.getProductId()), info.optString("productId", "")));
            info.put("orderType", invokeInt(purchase, "getPurchaseType", info.optInt("orderType", -1)));
            info.put("purchaseTime", invokeLong(purchase, "getPurchaseTime", info.optLong("purchaseTime", 0L)));
            info.put("purchaseToken", firstNonEmpty(token, info.optString("purchaseToken", "")));
            info.put("signature", firstNonEmpty(extractSignature(purchase), info.optString("signature", "")));
            info.put("state", verifyState);
            info.put("purchaseState", purchaseState);
            info.put("billingResponse", invokeInt(purchase, "getBillingResponse", code));
        } catch (Exception e) {
            Log.w(TAG, "Billing verify result payload fallback used.", e);
        }

        return info;
    }

    /**
     * Builds the verify payload from locally known purchase data. With a null purchaseInfo the
     * text fields are empty, purchaseTime is 0 and billingResponse is code. orderType is 0 for a
     * successful purchase state and -1 otherwise.
     */
    private JSONObject buildLocalVerifyInfo(PurchaseInfo purchaseInfo, int verifyState,
                                            int purchaseState, int code) {
        JSONObject info = new JSONObject();

        try {
            info.put("orderId", purchaseInfo == null ? "" : purchaseInfo.orderId);
            info.put("productId", purchaseInfo == null ? "" : purchaseInfo.productId);
            info.put("orderType", purchaseState == PURCHASE_STATE_SUCCESS ? 0 : -1);
            info.put("purchaseTime", purchaseInfo == null ? 0L : purchaseInfo.purchaseTime);
            info.put("signature", purchaseInfo == null ? "" : purchaseInfo.signature);
            info.put("purchaseToken", purchaseInfo == null ? "" : purchaseInfo.token);
            info.put("state", verifyState);
            info.put("purchaseState", purchaseState);
            info.put("billingResponse", purchaseInfo == null ? code : purchaseInfo.billingResponse);
        } catch (Exception e) {
            Log.w(TAG, "Billing local verify payload failed.", e);
        }

        return info;
    }

    /**
     * Reads "signature" from the JSON string returned by getMmpCondition. A missing condition, bad
     * JSON or any exception gives "", so firstNonEmpty falls back to the stored signature.
     */
    private String extractSignature(GooglePurchase purchase) {
        if (purchase == null) {
            return "";
        }

        try {
            String mmpCondition = purchase.getMmpCondition();
            if (mmpCondition == null || mmpCondition.length() == 0) {
                return "";
            }

            JSONObject condition = new JSONObject(mmpCondition);
            return condition.optString("signature", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Each callUnity* helper catches and logs its own exceptions, so an SDK callback does not
     * throw when a Unity message cannot be built.
     */
    private void callUnityInit(boolean success, int code) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("result", success);
            payload.put("code", code);
            callUnity(INIT_COMPLETE, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing init callback failed.", e);
        }
    }

    /**
     * Clears the active product query first, so a new queryProducts can start after any reply,
     * success or failure. Only this payload is URL-encoded before sending; the other Unity
     * messages are sent as plain JSON.
     */
    private void callUnityQuery(QueryProductsRequest request) {
        synchronized (lock) {
            queryProductsRequest = null;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("result", request != null && request.success);
            payload.put("products", request == null || request.productInfos == null
                    ? new JSONArray()
                    : request.productInfos);
            callUnity(PRODUCT_QUERY_COMPLETE, encodeUnityMessage(payload.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Billing product query callback failed.", e);
        }
    }

    /**
     * Clears the active order query first, for the same reason. The payload has no result flag, so
     * Unity sees only the orders list.
     */
    private void callUnityOrder(QueryOrdersRequest request) {
        synchronized (lock) {
            queryOrderRequest = null;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("orders", request == null || request.orders == null
                    ? new JSONArray()
                    : request.orders);
            callUnity(ORDER_QUERY_COMPLETE, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing order query callback failed.", e);
        }
    }

    /**
     * A null productId becomes "", so the payload always has the key.
     */
    private void callUnitySubsValid(String productId, boolean isValid, boolean isComplete) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("productId", productId == null ? "" : productId);
            payload.put("isValid", isValid);
            payload.put("isComplete", isComplete);
            callUnity(ORDER_VALID_COMPLETE, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing subscription callback failed.", e);
        }
    }

    /**
     * Short form for messages that carry no signature or purchase time; these are sent as "" and
     * 0.
     */
    private void callUnityPurchase(int code, String message, String productId,
                                   String orderId, String token) {
        callUnityPurchase(code, message, productId, orderId, token, "", 0L);
    }

    private void callUnityPurchase(int code, String message, String productId,
                                   String orderId, String token, String signature,
                                   long purchaseTime) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("code", code);
            payload.put("message", message == null ? "" : message);
            payload.put("productId", productId == null ? "" : productId);
            payload.put("orderId", orderId == null ? "" : orderId);
            payload.put("token", token == null ? "" : token);
            payload.put("signature", signature == null ? "" : signature);
            payload.put("purchaseTime", purchaseTime);
            callUnity(PURCHASE_COMPLETE, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing purchase callback failed.", e);
        }
    }

    private void callUnityConsume(int code, String token) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("code", code);
            payload.put("token", token == null ? "" : token);
            callUnity(CONSUME_COMPLETE, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing consume callback failed.", e);
        }
    }

    /**
     * Sends the verify message, then checks the same info for first-purchase telemetry, even if
     * sending failed.
     */
    private void callUnityVerify(int code, JSONObject info) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("code", code);
            payload.put("info", info == null ? new JSONObject() : info);
            callUnity(VERIFY_COMPLETE, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing verify callback failed.", e);
        }

        trackFirstPurchaseIfVerified(info);
    }

    /**
     * Fires the purchase_first event when state is 200 and purchaseState is 0; missing keys read
     * as -1 and do not fire it. Every such verify result fires it, whether it came from the server
     * or was built locally.
     */
    private void trackFirstPurchaseIfVerified(JSONObject info) {
        if (info == null) {
            return;
        }

        try {
            int state = info.optInt("state", -1);
            int purchaseState = info.optInt("purchaseState", -1);
            if (state == VERIFY_STATE_SUCCESS && purchaseState == PURCHASE_STATE_SUCCESS) {
                Helper.Instance().trackCommonTelemetryEvent(COMMON_EVENT_FIRST_PURCHASE);
            }
        } catch (Throwable e) {
            Log.w(TAG, "First purchase telemetry failed.", e);
        }
    }

    /**
     * Forwards to Unity's UnitySendMessage with the stored object name; a null message is sent as
     * "".
     */
    private void callUnity(String methodName, String message) {
        String target = unityObjectName;
        if (target == null || target.length() == 0) {
            return;
        }

        UnityPlayer.UnitySendMessage(target, methodName, message == null ? "" : message);
    }

    /**
     * URL-encodes as UTF-8, then replaces the form encoding's "+" for spaces with "%20", so a
     * standard percent-decoder restores the spaces. Example: "a b" becomes "a%20b". A literal "+"
     * is already encoded as "%2B", so the replacement does not touch it.
     */
    private String encodeUnityMessage(String message) throws Exception {
        return URLEncoder.encode(message, "UTF-8").replace("+", "%20");
    }

    /**
     * Reads an application meta-data value as a boolean. A Boolean is used directly; a String is
     * trimmed and parsed, so " true " gives true and any other text gives false. Missing metadata,
     * a missing key, a null context or any exception gives defaultValue.
     */
    private boolean getBooleanMetaData(Context context, String key, boolean defaultValue) {
        if (context == null || key == null) {
            return defaultValue;
        }

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return defaultValue;
            }

            Object value = metaData.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof String) {
                return Boolean.parseBoolean(((String) value).trim());
            }
            // Other types go through Bundle.getBoolean, which returns defaultValue when the stored
            // value is not a boolean.
            return metaData.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Any Number result is narrowed with intValue; a non-numeric or null result gives the
     * fallback.
     */
    private int invokeInt(Object target, String methodName, int fallback) {
        Object value = invoke(target, methodName);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private long invokeLong(Object target, String methodName, long fallback) {
        Object value = invoke(target, methodName);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /**
     * Calls a public no-argument method by name through reflection. A null target, a missing
     * method or any exception returns null, which invokeInt and invokeLong turn into their
     * fallback.
     */
    private Object invoke(Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }

        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Example: firstNonEmpty("", null) gives "", and firstNonEmpty("A", "B") gives "A".
     */
    private static String firstNonEmpty(String value, String fallback) {
        return value != null && value.length() > 0 ? value : nullToEmpty(fallback);
    }

    /**
     * Snapshot of a Play Billing Purchase in which every string field is non-null. Only the first
     * product id is kept, and a null purchase leaves all strings empty, so callers' empty checks
     * reject it.
     */
    private static final class PurchaseInfo {
        String productId = "";
        String orderId = "";
        String token = "";
        String signature = "";
        long purchaseTime;
        /**
         * The SDK code the purchase arrived with, passed in by the caller rather than read from
         * the Purchase.
         */
        int billingResponse;

        static PurchaseInfo fromPurchase(Purchase purchase, int billingResponse) {
            PurchaseInfo info = new PurchaseInfo();
            info.billingResponse = billingResponse;

            if (purchase == null) {
                return info;
            }

            List<String> products = purchase.getProducts();
            if (products != null && !products.isEmpty()) {
                info.productId = nullToEmpty(products.get(0));
            }
            info.orderId = nullToEmpty(purchase.getOrderId());
            info.token = nullToEmpty(purchase.getPurchaseToken());
            info.signature = nullToEmpty(purchase.getSignature());
            info.purchaseTime = purchase.getPurchaseTime();
            return info;
        }
    }

    /**
     * Merge state for one product query. Each ready flag turns true when its branch has answered
     * or was not needed, and success stays true only if no branch failed or threw.
     */
    private static final class QueryProductsRequest {
        boolean iapReady;
        boolean subReady;
        boolean success = true;
        JSONArray productInfos = new JSONArray();

        /**
         * Already complete and failed, for an immediate reply when billing is not connected.
         */
        static QueryProductsRequest failed() {
            QueryProductsRequest request = new QueryProductsRequest();
            request.success = false;
            request.iapReady = true;
            request.subReady = true;
            return request;
        }
    }

    /**
     * Defaults to both branches ready with no orders, so a bare instance is an immediate empty
     * reply; queryOrders resets the flags from the SKU counts.
     */
    private static final class QueryOrdersRequest {
        boolean iapReady = true;
        boolean subReady = true;
        JSONArray orders = new JSONArray();
    }

}
