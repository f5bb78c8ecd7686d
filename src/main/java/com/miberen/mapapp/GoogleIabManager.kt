/*
 * Tracks which paid features a user owns through Google Play billing and exposes them as a
 * feature-flag bitmask. At construction each product in sku2fts is mapped to the flags it grants.
 * initialize obtains a shared BillingRepository with this object as its callback; the repository
 * answers through onResult and, on purchase changes, onOwnedSkus. Both callbacks OR the flags of
 * owned product ids into purchasedFlags and recompute entitlement. Query and purchase calls go to
 * the repository and report an error or do nothing until it exists.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import app.util.DialogHelper
import app.util.ErrorLog

/**
 * Base class for a google in-app-billing manager.
 *
 */
abstract class GoogleIabManager(
    application: Application, private val googlePBKey: String,
    idx: Int, minApiLevel: Int, descR: Int,
    private val sku2fts: HashMap<SkuPurchase, Int>,
    private val proVersionEnablingInAppProducts: List<SkuPurchase>
) : PurchasableProduct(idx, minApiLevel, descR), BillingRepository.BillingCallback {

    private val appContext: Context = application.applicationContext
    private var initListener: MapExtension.ResultCallback? = null
    private var initResult: MapExtension.Result? = null
    private var repository: BillingRepository? = null
    /**
     * Bitmask of granted features; the billing callbacks only OR bits in, so a bit is cleared only
     * through setPurchasedFlags.
     */
    private var purchasedFlags = 0
    /**
     * Maps each flag from featureFlags to one product id; if several products grant the same flag,
     * the last one visited in sku2fts wins.
     */
    private val skuByFeature = SparseArray<String>()
    private var entitlement: MapExtension.LicenseState = MapExtension.LicenseState.Pending

    init {
        sku2fts.forEach { entry ->
            featureFlags.forEach { flag ->
                if (hasFlag(entry.value, flag)) {
                    skuByFeature.put(flag, entry.key.sku)
                }
            }
        }
    }

    protected fun getPurchasedFlags(): Int = purchasedFlags

    protected fun setPurchasedFlags(flags: Int) {
        purchasedFlags = flags
    }

    /**
     * Linear search by product id, returning the flags of the first match or 0 for an unknown id,
     * so OR-ing the result leaves the mask unchanged. Example: mask 2 and a product worth 68 (4 or
     * 64) give 70.
     */
    private fun featureFlagForSku(sku: String): Int {
        sku2fts.forEach { entry ->
            if (entry.key.sku == sku) {
                return entry.value
            }
        }

        return 0
    }

    protected fun setEntitlement(value: MapExtension.LicenseState) {
        entitlement = value
    }

    @Synchronized
    private fun initRepository(
        application: Application,
        publicKey: String,
        listener: MapExtension.ResultCallback?
    ) {
        initListener = listener
        // The repository is shared through getOrCreate; its init result comes back through
        // onResult, which forwards it to initListener.
        repository = BillingRepository.getOrCreate(application, publicKey, this)
    }

    fun launchPurchaseFlow(ctx: FragmentActivity, productDetails: ProductDetails) {
        repository?.launchPurchaseFlow(ctx, productDetails)
    }

    fun queryProProducts(listener: ProductsCallback) {
        // Before initialize has created the repository, the listener gets an error instead of
        // product details.
        repository?.queryProductDetails(proVersionEnablingInAppProducts, listener) ?: listener.onError("iab repository is null")
    }

    fun queryProducts(inAppProducts: List<SkuPurchase>, listener: ProductsCallback) {
        repository?.queryProductDetails(inAppProducts, listener) ?: listener.onError("iab repository is null")
    }

    /** handle BillingRepository.Listener#onPurchasesUpdated callback */
    override fun onOwnedSkus(purchases: Set<Purchase>) {
        ErrorLog.logMessage("GoogleIABfm#newPurchase ${purchases.size}")

        val oldFF = purchasedFlags
        purchases.forEach { p ->
            p.products.forEach { sku ->
                purchasedFlags = purchasedFlags or featureFlagForSku(sku)
            }
        }

        // Computed after the flags are merged, because isLicensed reads them through
        // supportsFeature.
        entitlement = if (isLicensed(appContext)) MapExtension.LicenseState.Pro else MapExtension.LicenseState.Free

        listeners.forEach { newFactoryListener ->
            newFactoryListener.onFlagsChanged(oldFF, purchasedFlags)
        }
    }

    /** handle BillingRepository.Listener#onInitFinished callback */
    override fun onResult(initResult: MapExtension.Result) {
        ErrorLog.logMessage("GoogleIABfm#iabRepoInitFinished $initResult")

        val ownedSkus = repository?.ownedSkus
        if (ownedSkus?.isNotEmpty() == true) {
            ownedSkus.forEach { sku ->
                purchasedFlags = purchasedFlags or featureFlagForSku(sku)
            }
        }

        // Stored before entitlement is recomputed so that isLicensed stops using the purchase
        // cache once a non-error result exists.
        this.initResult = initResult
        entitlement = if (isLicensed(appContext)) MapExtension.LicenseState.Pro else MapExtension.LicenseState.Free

        // owned pro product, if any
        val ownedSku = proVersionEnablingInAppProducts.firstOrNull { it.purchased && !it.optional && ownedSkus?.contains(it.sku) == true }
        // Title becomes the first pro product that is marked purchased, is not optional and is
        // owned, or null when none matches.
        title = ownedSku?.sku

        initListener?.onResult(initResult)
    }

    override fun initialize(application: Application, callback: MapExtension.ResultCallback) {
        val res = initResult
        synchronized(this) {
            // Creates the repository when it is missing or no init result has arrived yet;
            // otherwise the stored result is delivered at once.
            if (repository == null || res == null) {
                initRepository(application, googlePBKey, callback)
            } else {
                callback?.onResult(res)
            }
        }
    }

    override fun supportsFeature(ctx: Context, featureFlag: Int): Boolean {
        // A feature counts as supported if the base product grants it or its bit is set in
        // purchasedFlags.
        return if (super.supportsFeature(ctx, featureFlag)) {
            true
        } else {
            (hasFlag(purchasedFlags, featureFlag))
        }
    }

    override fun isSupported(ctx: Context): Boolean {
        // Billing counts as available when some installed service answers the Play Store billing
        // bind action.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        intent.setPackage("com.android.vending")
        return ctx.packageManager.queryIntentServices(intent, 0).isNotEmpty()
    }

    override fun isLicensed(ctx: Context): Boolean {
        val res = initResult
        // Without a usable init result, licensing depends on whether the encrypted cache holds a
        // recent purchase; otherwise on feature flag 256.
        return if (res == null || res.state == MapExtension.Result.State.ERROR) {
            EncryptedPurchaseCache.getInstance(ctx).hasRecentPurchase()
        } else {
            supportsFeature(ctx, 256)
        }
    }

    open fun getSkuStatus(ctx: Context, sku: String): Int {
        return -1
    }

    override fun onEnabled() {
        super.onEnabled()
    }

    override fun onDisabled() {
        super.onDisabled()
        // Closes the repository's billing connections when the product is turned off; the
        // repository reference itself is kept.
        repository?.endConnections()
    }

    /** Play billing keeps the subscriptions too (SUBS purchases of the repository). */
    override fun getSubscriptionHelper(): Any? = repository

    override fun getOwnedSkus(): List<String> {
        val ownedSkus = repository?.ownedSkus
        return ownedSkus?.toList() ?: ArrayList()
    }

    override fun startPurchase(act: FragmentActivity, minVersionCode: Int, marketUrl: Uri?) {
        openPurchaseUri(act, marketUrl)
    }

    override fun openPurchaseUri(act: FragmentActivity, uri: Uri?) {
        val dlg = ShopDialogFragment()
        // The market uri reaches the shop dialog only when given; otherwise the dialog gets no
        // arguments.
        if (uri != null) {
            val args = Bundle()
            args.putParcelable("market_uri", uri)
            dlg.arguments = args
        }
        DialogHelper.showDialog(act, dlg)
    }

    companion object {
        private val featureFlags = listOf(2, 4, 64, 1024, 1, 16, 32, 8, 256, 128, 512, 32768)
    }


}
