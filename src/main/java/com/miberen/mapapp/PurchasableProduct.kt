package com.miberen.mapapp

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.res.CommonStrings

/**
 * Subclass this if you have purchasable features.
 *
 */
abstract class PurchasableProduct protected constructor(primaryMask: Int, secondaryMask: Int, size: Int) :
    MapExtension(primaryMask, secondaryMask, size) {

    enum class OwnershipState {
        OWNED, UNKNOWN, NOT_OWNED
    }

    /**
     * @param ctx [Context]
     * @return A text describing the status of this product.
     */
    open fun getStatusText(ctx: Context): String {
        return if (isLicensed(ctx)) ctx.getString(CommonStrings.status_licensed) else ctx.getString(
            CommonStrings.status_not_licensed
        )
    }

    /**
     * @return the list of SKUs that belong to this module, or null if not available.
     */
    abstract fun getOwnedSkus() : List<String>?

    fun getSkuOwnership(sku: String): OwnershipState {
        val ownedSkus = getOwnedSkus()
        if (ownedSkus == null || ownedSkus.isEmpty()
            || !ownedSkus.contains(sku)
        ) {
            return OwnershipState.UNKNOWN
        }

        return if (ownedSkus.contains(sku)) OwnershipState.OWNED else OwnershipState.NOT_OWNED
    }

    /**
     * Start the purchase.
     *
     * @param activity [FragmentActivity]
     */
    abstract fun startPurchase(activity: FragmentActivity, requestCode: Int, uri: Uri?)

    /**
     * Open the purchase for the given uri.
     *
     * @param activity [FragmentActivity]
     */
    abstract fun openPurchaseUri(activity: FragmentActivity, uri: Uri?)

}
