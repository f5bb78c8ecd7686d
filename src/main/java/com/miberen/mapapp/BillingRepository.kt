/*
 * Wraps a Play Billing client as a process-wide singleton. Creating it starts the connection. A
 * successful setup queries owned INAPP and then SUBS purchases, verifies their signatures, records
 * owned SKUs, stores the confirmed ones in an encrypted cache and acknowledges every purchase. If
 * billing is unavailable or setup fails, owned SKUs come from that cache instead and the callback
 * gets a FALLBACK result. Product details are fetched in two chained queries and each one is
 * paired with any known purchase. ownedSkus and the two maps are written from billing callbacks
 * and from an IO coroutine.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import app.util.ErrorLog
import app.util.ErrorTextResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import common.CommonStrings

/**
 * Repository for handling in-app purchases.
 */
class BillingRepository private constructor(
    private val application: Application,
    private val publicKey: String,
    private val callback: BillingCallback
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Keeps confirmed SKUs between runs; restoreOwnedSkus reads it when billing cannot be used.
     */
    private val cache = EncryptedPurchaseCache.getOrCreate(application.applicationContext)

    /**
     * Grows from verified purchases and from the cache and is never cleared here.
     */
    val ownedSkus = HashSet<String>()

    interface BillingCallback {
        fun onOwnedSkus(skus: Set<Purchase>)
        fun onResult(result: MapExtension.Result)
    }

    /**
     * Latest purchase per product id, including pending ones, so toProductInfo can attach a
     * purchase to product details.
     */
    private val purchasesBySku = HashMap<String, Purchase>()
    /**
     * Written by both product-detail handlers, keyed by product id.
     */
    private val productDetailsById = HashMap<String, ProductDetails>()

    /**
     * The repository itself is registered as the listener, so purchase updates arrive in
     * onPurchasesUpdated.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

    /**
     * Property initializers run before this block, so billingClient and cache already exist when
     * the connection starts.
     */
    init {
        ErrorLog.i("IABRepository5#init")
        connectToBillingService()
    }

    /**
     * Runs on a new IO coroutine for each batch. Only PURCHASED items with a valid signature count
     * as confirmed. PENDING items are only remembered in purchasesBySku, and other states are
     * ignored.
     */
    private fun processPurchases(newBatch: Set<Purchase>, listener: BillingCallback?) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            val context = application.applicationContext
            ErrorLog.i("processPurchases called")
            ErrorLog.i("processPurchases newBatch content $newBatch")
            val confirmedSkuList = mutableListOf<String>()
            newBatch.forEach { purchase ->
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (verifyPurchase(purchase)) {
                            addPurchaseSkus(purchase)
                            purchase.products.forEach { sku ->
                                confirmedSkuList.add(sku)
                            }
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        for (sku in purchase.products) {
                            purchasesBySku[sku] = purchase
                        }
                        ErrorLog.i("Received a pending purchase of SKU: " + purchase.products)
                    }
                }
            }
            cache.replaceConfirmedSkus(context, confirmedSkuList)
            val purchasesList = newBatch.toList()
            // Acknowledges every purchase in the batch, including pending and unverified ones, not
            // only the confirmed ones.
            acknowledgeEach(purchasesList)
            // Setup passes the callback, which then receives an OK result. Purchase updates and
            // already-owned replies pass null, so the callback instead gets onOwnedSkus with the
            // whole batch.
            if (listener !== null) {
                val result = MapExtension.Result(MapExtension.Result.State.OK)
                listener.onResult(result)
            } else {
                callback.onOwnedSkus(newBatch)
            }
        }

    /**
     * Queries the owned in-app and subscription purchases and processes them.
     */
    private fun queryPurchasesAsync(
        listener: BillingCallback?
    ) {
        ErrorLog.i("queryPurchasesAsync called")
        // The SUBS query is started inside the INAPP callback, so both results collect in this one
        // set before processing. If INAPP fails, subscriptions are still processed. If SUBS fails,
        // nothing is processed and no callback fires.
        val purchasesResult = HashSet<Purchase>()
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                ErrorLog.i("queryPurchasesAsync INAPP results: ${purchases.size}")
                purchasesResult.addAll(purchases)
            }

            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    ErrorLog.i("queryPurchasesAsync SUBS results: ${purchases.size}")
                    purchasesResult.addAll(purchases)
                    processPurchases(purchasesResult, listener)
                }
            }
        }
    }

    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)

        // For a subscription, the token of the first offer is used; in-app products get no offer
        // token.
        getSubscriptionOfferToken(productDetails)?.let {
            builder.setOfferToken(it)
        }

        val productDetailsParamsList = listOf(
            builder.build()
        )

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient.launchBillingFlow(activity, params)
    }

    fun queryProductDetails(
        inAppProducts: List<SkuPurchase>,
        listener: ProductsCallback
    ) {
        // Optional products are left out of both queries.
        val mandatoryIapSkus = inAppProducts.filter { !it.optional }

        val purchasedAndNotPurchasedPair = mandatoryIapSkus.partition {
            it.purchased
        }

        // The larger group is queried first, the other one afterwards only if it is not empty
        val (largerGroup, smallerGroup) = if(purchasedAndNotPurchasedPair.second.size > purchasedAndNotPurchasedPair.first.size) {
            // With 3 unpurchased and 1 purchased product, the unpurchased group is queried first.
            // On a tie, the purchased group goes first.
            purchasedAndNotPurchasedPair.second to  purchasedAndNotPurchasedPair.first
        } else {
            purchasedAndNotPurchasedPair
        }

        val firstQueryProducts = mutableListOf<QueryProductDetailsParams.Product>()
        largerGroup.forEach {
            firstQueryProducts.add(PriceFormatter.buildProductParamsFor(it))
        }

        val remainingProducts = mutableListOf<QueryProductDetailsParams.Product>()
        smallerGroup.forEach {
            remainingProducts.add(PriceFormatter.buildProductParamsFor(it))
        }

        // Only exceptions thrown while building or sending the first query reach this handler;
        // errors returned by the library arrive in onInAppDetailsResult.
        try {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(firstQueryProducts)
                .build()

            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailList ->
                onInAppDetailsResult(remainingProducts, listener, billingResult, productDetailList)
            }
        } catch (e: Exception) {
            listener.onError(ErrorTextResolver.exceptionMessage(e))
            ErrorLog.e(e)
        }
    }

    /**
     * Sends one acknowledge call per purchase whatever its state; failures are only logged.
     */
    private fun acknowledgeEach(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                onAcknowledged(billingResult)
            }
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            ErrorLog.i("acknowledgePurchasesAsync response is ${billingResult.debugMessage}")
        }
    }

    private fun addPurchaseSkus(purchase: Purchase) {
        for (sku in purchase.products) {
            ownedSkus.add(sku)
            purchasesBySku[sku] = purchase
        }
    }

    /**
     * Handles the reply to the first, larger-group query, whichever product types it holds. If a
     * second group exists, that query is chained and its details are appended to the same list
     * before the listener is told.
     */
    private fun onInAppDetailsResult(
        remainingProducts: List<QueryProductDetailsParams.Product>,
        listener: ProductsCallback,
        billingResult0: BillingResult,
        productDetails0: List<ProductDetails>
    ) {
        when (billingResult0.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val productInfoList = ArrayList<ProductPurchasePair>()
                productDetails0.forEach { detail ->
                    productDetailsById[detail.productId] = detail
                    productInfoList.add(toProductInfo(detail))
                }
                if (remainingProducts.isEmpty()) {
                    listener.onProducts(productInfoList)
                } else {
                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(remainingProducts)
                        .build()

                    billingClient.queryProductDetailsAsync(params) { billingResult, productDetailList ->
                        onSubsDetailsResult(productInfoList, listener, billingResult, productDetailList)
                    }
                }
            }
            else -> {
                // A failed first query reports its debug message and skips the second query.
                listener.onError(billingResult0.debugMessage)
                ErrorLog.i(billingResult0.debugMessage)
            }
        }
    }

    private fun onSubsDetailsResult(
        productInfoList: ArrayList<ProductPurchasePair>,
        listener: ProductsCallback,
        billingResult1: BillingResult,
        productDetails1: List<ProductDetails>
    ) {
        // Only an OK reply reaches the listener. Any other code produces neither onProducts nor
        // onError, so the listener hears nothing.
        when (billingResult1.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                productDetails1.forEach { detail ->
                    productDetailsById[detail.productId] = detail
                    productInfoList.add(toProductInfo(detail))
                }
                listener.onProducts(productInfoList)
            }
        }
    }

    /**
     * Returns true when a connection attempt was started, and false when the client was already
     * ready.
     */
    private fun connectToBillingService(): Boolean {
        ErrorLog.i("connectToPlayBillingService")
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToBillingService()
            }
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    processPurchases(purchases.toSet(), null)
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                ErrorLog.i(billingResult.debugMessage)
                // When an item is already owned, the full purchase list is queried again so that
                // the local state catches up.
                queryPurchasesAsync(null)
            }
            else -> {
                ErrorLog.i(billingResult.debugMessage)
            }
        }
    }

    /**
     * Reconnects when the connection to the billing service got lost.
     */
    override fun onBillingServiceDisconnected() {
        ErrorLog.i("onBillingServiceDisconnected")
        connectToBillingService()
    }

    /**
     * Called to notify that setup is complete.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                ErrorLog.i("onBillingSetupFinished successfully")
                // Passing the callback makes processPurchases report an OK result instead of
                // calling onOwnedSkus.
                queryPurchasesAsync(callback)
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                ErrorLog.i(billingResult.debugMessage)

                // Cached SKUs are added to ownedSkus before the fallback result is sent, so the
                // callback can already see them.
                restoreOwnedSkus()

                val result = MapExtension.Result(MapExtension.Result.State.FALLBACK, "Billing unavailable")
                callback.onResult(result)
            }
            else -> {
                ErrorLog.i(billingResult.debugMessage)

                restoreOwnedSkus()

                val result = MapExtension.Result(MapExtension.Result.State.FALLBACK, application.getString(CommonStrings.billingFallbackMessage))
                callback.onResult(result)
            }
        }
    }

    /**
     * Ends the connection to the billing service.
     */
    fun endConnections() {
        billingClient.endConnection()
        ErrorLog.i("endDataSourceConnections")
    }

    /**
     * The purchase is null when none is known for that product id.
     */
    private fun toProductInfo(detail: ProductDetails): ProductPurchasePair {
        return ProductPurchasePair(detail, purchasesBySku[detail.productId])
    }

    private fun getSubscriptionOfferToken(productDetails: ProductDetails): String? {
        return if (productDetails.productType == BillingClient.ProductType.SUBS) {
            productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        } else {
            null
        }
    }

    private fun restoreOwnedSkus() {
        // Cached SKUs are added to ownedSkus; entries already present stay.
        val cachedSkus = cache.recentSkus
        if (cachedSkus.isNotEmpty()) {
            ownedSkus.addAll(cachedSkus)
        }
    }

    /**
     * Checks the purchase's original JSON and signature against the public key given at
     * construction.
     */
    private fun verifyPurchase(purchase: Purchase): Boolean {
        val signedData = purchase.originalJson
        val signature = purchase.signature
        return PurchaseSignatureVerifier.verifyPurchase(publicKey, signedData, signature)
    }

    companion object {

        /**
         * Volatile together with the second null check in getOrCreate ensures a single instance;
         * later calls ignore their arguments and return the existing one.
         */
        @Volatile
        private var instance: BillingRepository? = null

        fun getInstance() = instance

        /**
         * Passing null lets the next getOrCreate build a new repository.
         */
        fun setInstance(instance: BillingRepository?) {
            this.instance = instance
        }

        fun getOrCreate(application: Application, pKey: String, callback: BillingCallback): BillingRepository {
            return getInstance() ?: synchronized(this) {
                getInstance() ?: BillingRepository(application, pKey, callback).also { setInstance(it) }
            }
        }
    }
}
