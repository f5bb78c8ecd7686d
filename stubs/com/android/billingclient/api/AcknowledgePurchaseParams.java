/* Stand-in for Play Billing's AcknowledgePurchaseParams (com.android.billingclient:billing): the purchase token. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String token) { this.purchaseToken = token; return this; }

        /**
         * This builds even with no token set, unlike the library, whose build throws
         * IllegalArgumentException.
         */
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(purchaseToken); }
    }
}
