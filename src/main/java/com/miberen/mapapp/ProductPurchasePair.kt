package com.miberen.mapapp

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails as f

/**
 * A simple data holder class for a [f] and its corresponding [Purchase].
 */
class ProductPurchasePair(
    /**
     * The product details
     */
    val productDetails: f,
    /**
     * The corresponding [Purchase].
     */
    val purchase: Purchase?,
) {
    override fun toString() = "$productDetails -> $purchase"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductPurchasePair) return false

        if (productDetails != other.productDetails) return false
        if (purchase != other.purchase) return false

        return true
    }

    override fun hashCode(): Int {
        var result = productDetails.hashCode()
        result = 31 * result + (purchase?.hashCode() ?: 0)
        return result
    }


}
