/*
 * Stand-in for Play Billing's Purchase (com.android.billingclient:billing): a purchase as the store reports it.
 * The BillingClient stand-in never reports one (nothing is bought).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private final long purchaseTime;

    /**
     * Takes each field separately; Play Billing's Purchase takes only the JSON and signature and
     * reads every other getter from that JSON.
     */
    public Purchase(String originalJson, String signature, List<String> products, int purchaseState,
                    String purchaseToken, long purchaseTime) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.products = new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public List<String> getProducts() { return products; }

    public int getPurchaseState() { return purchaseState; }

    public String getPurchaseToken() { return purchaseToken; }

    public long getPurchaseTime() { return purchaseTime; }

    @Override
    public String toString() { return "Purchase(" + products + ", state " + purchaseState + ")"; }
}
