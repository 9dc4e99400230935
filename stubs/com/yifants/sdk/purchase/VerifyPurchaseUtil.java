// Stand-in for the billing wrapper's purchase verification server (not rebuilt). What the server
// would decide is plain public state: the verification state it answers (200 verified), and for
// subscriptions whether they renew and how long a period lasts. Verified purchases are kept, so a
// subscription's validity is looked up by its token.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VerifyPurchaseUtil {
    public static int verifyState = 200;
    public static boolean autoRenewing = true;
    public static long subscriptionPeriodMillis = TimeUnit.DAYS.toMillis(30);

    private static VerifyPurchaseUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, GooglePurchase> verified = new HashMap<>();
    private OnVerifyPurchaseListener listener;

    public static synchronized VerifyPurchaseUtil getInstance() {
        if (instance == null) instance = new VerifyPurchaseUtil();
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) {
        Log.d("Verify", "max verify time " + seconds + " s");
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Activity activity) {
        return this;
    }

    public void verifyPurchase(int code, Purchase purchase, Map<String, Object> extras) throws Exception {
        String productId = purchase.getProducts().get(0);
        boolean subscription = Arrays.asList(GoogleBillingUtil.getInstance().subsSkus).contains(productId);
        Object signature = extras.containsKey("signature") ? extras.get("signature") : purchase.getSignature();
        GooglePurchase verifiedPurchase = new GooglePurchase(purchase.getOrderId(), productId, purchase.getPurchaseToken(),
                new JSONObject().put("signature", signature).toString(), purchase.getPurchaseTime(),
                subscription ? 1 : 0, verifyState, code, autoRenewing, purchase.getPurchaseTime() + subscriptionPeriodMillis);
        handler.post(() -> {
            if (verifiedPurchase.getState() == 200) {
                verified.put(verifiedPurchase.getPurchaseToken(), verifiedPurchase);
                listener.onVerifyFinish(verifiedPurchase);
            } else {
                listener.onVerifyError(verifiedPurchase.getState(), verifiedPurchase);
            }
        });
    }

    public void isValidSubscription(String productId, String token, GoogleBillingUtil.OnQuerySubValidListener listener) {
        GooglePurchase purchase = verified.get(token);
        handler.post(() -> {
            if (purchase == null || !purchase.getProductId().equals(productId)) {
                listener.onQuerySubValidFail(productId, 404, "subscription not found");
            } else {
                listener.onQuerySubValidFinish(purchase);
            }
        });
    }

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int code, GooglePurchase purchase);
    }
}
