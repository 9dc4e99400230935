// Stand-in for Google Play Billing's purchase record (the store is a device program, not rebuilt).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final String signature;
    private final long purchaseTime;

    /**
     * Play Billing builds a Purchase from the purchase JSON and a signature; this stub takes each
     * field directly.
     */
    public Purchase(String productId, String orderId, String purchaseToken, String signature, long purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
