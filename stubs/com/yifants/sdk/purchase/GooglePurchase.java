// Stand-in for the billing wrapper's verified purchase, as its verification server returns it.
// purchaseState 0 is purchased; state 200 is verified; purchaseType 1 is a subscription.
package com.yifants.sdk.purchase;

public class GooglePurchase {
    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final String mmpCondition;
    private final long purchaseTime;
    private final int purchaseType;
    private final int state;
    private final int billingResponse;
    private final boolean autoRenewing;
    private final long expiryTimeMillis;

    GooglePurchase(String orderId, String productId, String purchaseToken, String mmpCondition, long purchaseTime,
                   int purchaseType, int state, int billingResponse, boolean autoRenewing, long expiryTimeMillis) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.mmpCondition = mmpCondition;
        this.purchaseTime = purchaseTime;
        this.purchaseType = purchaseType;
        this.state = state;
        this.billingResponse = billingResponse;
        this.autoRenewing = autoRenewing;
        this.expiryTimeMillis = expiryTimeMillis;
    }

    public String getOrderId() { return orderId; }
    public String getProductId() { return productId; }
    public String getPurchaseToken() { return purchaseToken; }
    public String getMmpCondition() { return mmpCondition; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseType() { return purchaseType; }
    public int getPurchaseState() { return 0; }
    public int getState() { return state; }
    public int getBillingResponse() { return billingResponse; }
    public boolean isValidSub() { return state == 200 && purchaseType == 1; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public long getServerTimeMillis() { return System.currentTimeMillis(); }
    public long getExpiryTimeMillis() { return expiryTimeMillis; }
}
