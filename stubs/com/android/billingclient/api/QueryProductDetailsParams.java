/* Stand-in for Play Billing's QueryProductDetailsParams (com.android.billingclient:billing): the products to look up. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) { this.productList = productList; }

    public List<Product> getProductList() { return productList; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> productList = new ArrayList<>();

        /**
         * Accepts an empty list or mixed product types, which Play Billing rejects with
         * IllegalArgumentException.
         */
        public Builder setProductList(List<Product> list) { this.productList = new ArrayList<>(list); return this; }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(productList); }
    }

    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public String getProductId() { return productId; }

        public String getProductType() { return productType; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String productId;
            private String productType;

            public Builder setProductId(String id) { this.productId = id; return this; }

            public Builder setProductType(String type) { this.productType = type; return this; }

            /**
             * Allows a null id or type, which Play Billing's builder rejects.
             */
            public Product build() { return new Product(productId, productType); }
        }
    }
}
