/* Stand-in for Play Billing's QueryPurchasesParams (com.android.billingclient:billing): the product type to query. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) { this.productType = productType; }

    public String getProductType() { return productType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) { this.productType = productType; return this; }

        /**
         * Allows a null type, which Play Billing's builder rejects.
         */
        public QueryPurchasesParams build() { return new QueryPurchasesParams(productType); }
    }
}
