// Stand-in for the billing wrapper around Google Play Billing (the store is not rebuilt). What the
// store would decide is plain public state: every listed product's price, and whether the user
// pays. A purchase is answered unpaid (cancelled) unless a test sets paid. Owned purchases and consumed
// tokens are kept here, order status updates are logged; results reach the listeners on the main looper.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GoogleBillingUtil {
    private static final String TAG = "Billing";

    public static long priceAmountMicros = 990000;
    public static String priceCurrencyCode = "USD";
    public static boolean paid;

    private static GoogleBillingUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final Set<String> consumed = new HashSet<>();
    private boolean ready;
    private boolean autoConsume;
    String[] inAppSkus = new String[0];
    String[] subsSkus = new String[0];
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;
    private OnQueryPurchasesAsyncListener purchasesListener;

    public static synchronized GoogleBillingUtil getInstance() {
        if (instance == null) instance = new GoogleBillingUtil();
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debug) {
        Log.d(TAG, "debug " + debug);
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsume) {
        this.autoConsume = autoConsume;
        return this;
    }

    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil verifier) {
        Log.d(TAG, "auto verify " + (verifier != null));
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] skus) {
        inAppSkus = skus;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] skus) {
        subsSkus = skus;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        purchasesListener = listener;
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        ready = true;
        handler.post(() -> setupListener.onSetupSuccess());
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryInventoryInApp() {
        queryInventory("inapp", inAppSkus);
    }

    public void queryInventorySubs() {
        queryInventory("subs", subsSkus);
    }

    private void queryInventory(String type, String[] skus) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        String formatted = format.format(priceAmountMicros / 1000000.0);
        List<GoogleDetails> details = new ArrayList<>();
        for (String sku : skus) details.add(new GoogleDetails(sku, formatted, priceCurrencyCode, priceAmountMicros));
        handler.post(() -> queryListener.onQuerySuccess(type, details));
    }

    public void queryPurchasesInApp() {
        queryPurchases("inapp", inAppSkus);
    }

    public void queryPurchasesSubs() {
        queryPurchases("subs", subsSkus);
    }

    private void queryPurchases(String type, String[] skus) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (Arrays.asList(skus).contains(purchase.getProducts().get(0))) purchases.add(purchase);
        }
        handler.post(() -> purchasesListener.onQueryPurchasesAsyncCallback(type, purchases));
    }

    public void purchaseInApp(Activity activity, String productId) {
        purchase(productId, inAppSkus);
    }

    public void purchaseSubs(Activity activity, String productId) {
        purchase(productId, subsSkus);
    }

    private void purchase(String productId, String[] skus) {
        if (!Arrays.asList(skus).contains(productId)) {
            handler.post(() -> purchaseListener.onPurchaseFailed(4));
            return;
        }
        if (!paid) {
            Log.i(TAG, "purchase of " + productId + " not paid");
            handler.post(() -> purchaseListener.onPurchaseCanceled());
            return;
        }
        String token = UUID.randomUUID().toString();
        String orderId = "GPA." + Math.abs(token.hashCode());
        Purchase purchase = new Purchase(productId, orderId, token, sign(orderId + token), System.currentTimeMillis());
        owned.put(token, purchase);
        handler.post(() -> {
            purchaseListener.onPurchaseCompleted(0, purchase);
            if (autoConsume) consumeAsync(token);
        });
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(String token) {
        boolean inApp = owned.containsKey(token)
                && Arrays.asList(inAppSkus).contains(owned.get(token).getProducts().get(0));
        handler.post(() -> {
            if (inApp) {
                owned.remove(token);
                consumed.add(token);
                consumeListener.onConsumeSuccess(token);
            } else if (consumed.contains(token)) {
                consumeListener.onRepeatConsume(token);
            } else {
                consumeListener.onConsumeFail(8, token);
            }
        });
    }

    public void updateStatus(String orderId, int status) {
        Log.i(TAG, "order " + orderId + " status " + status);
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int code);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String type, List<GoogleDetails> details);

        void onQueryFail(int code, String type, List<GoogleDetails> details);

        void onQueryError();
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int code, Purchase purchase);

        void onPurchasePending(int code, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int code);

        void onPurchaseError(String message);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String token);

        void onConsumeFail(int code, String token);

        void onRepeatConsume(String token);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String type, int code, List<Purchase> purchases);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String type, List<Purchase> purchases);
    }

    public interface OnQuerySubValidListener {
        void onQuerySubValidFinish(GooglePurchase purchase);

        void onQuerySubValidFail(String productId, int errorCode, String message);
    }
}
