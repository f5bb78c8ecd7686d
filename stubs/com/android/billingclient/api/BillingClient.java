/*
 * Stand-in for Play Billing's BillingClient (com.android.billingclient:billing, not served by Maven Central).
 * It connects at once and answers as a store where nothing was bought: no purchases; each product asked for
 * is offered (titled by its id, at the store's one price: one-time products at ONE_TIME_PRICE, subscriptions
 * at SUBSCRIPTION_PRICE a month); every purchase flow ends cancelled by the user (USER_CANCELED).
 * Callbacks arrive on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the library keeps it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * This builds without a listener or enablePendingPurchases, whereas the library's build
         * throws IllegalArgumentException in either case.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code, String msg) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build();
    }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() { ready = false; }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>()));
    }

    public static final String ONE_TIME_PRICE = "A$4.99";
    public static final String SUBSCRIPTION_PRICE = "A$1.99";

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final ArrayList<ProductDetails> offered = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            String id = p.getProductId();
            if (ProductType.SUBS.equals(p.getProductType())) {
                ProductDetails.PricingPhase month = new ProductDetails.PricingPhase(SUBSCRIPTION_PRICE, "P1M");
                ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                        id + ".monthly", new ProductDetails.PricingPhases(Collections.singletonList(month)));
                offered.add(new ProductDetails(id, ProductType.SUBS, id, id, id, null, Collections.singletonList(offer)));
            } else {
                offered.add(new ProductDetails(id, ProductType.INAPP, id, id, id,
                        new ProductDetails.OneTimePurchaseOfferDetails(ONE_TIME_PRICE), null));
            }
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), offered));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult r = result(BillingResponseCode.USER_CANCELED, "The purchase was cancelled");
        if (listener != null) main.post(() -> listener.onPurchasesUpdated(r, null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        // This answers ITEM_NOT_OWNED for any token, whereas the library acknowledges a purchase
        // the user owns.
        main.post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned")));
    }
}
