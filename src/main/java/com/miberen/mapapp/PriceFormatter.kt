/*
 * Builds Google Play Billing product query entries and turns returned ProductDetails into display
 * text. A product is either a one-time purchase with a single formatted price or a subscription
 * described by pricing phases. formatPriceText returns a bold price with a one-time suffix or a
 * per-period suffix. formatSubtitle returns a subtitle chosen by product type. Billing periods are
 * turned into text through the Messages lookup, keyed by the raw period code.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import res.StringResIds

/**
 * Formatting of Google Play Billing products (prices).
 */
object PriceFormatter {

    fun productCfg(
        sku: String,
        isSubscription: Boolean
    ): QueryProductDetailsParams.Product {
        // isSubscription picks SUBS, otherwise INAPP; the sku becomes the product id unchanged.
        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
            .build()
    }

    /**
     * Passes the purchased flag as isSubscription, so true queries the product as SUBS.
     */
    fun SkuPurchase.productCfg(): QueryProductDetailsParams.Product {
        return productCfg(sku, purchased)
    }

    fun buildProductParamsFor(skuPurchase: SkuPurchase): QueryProductDetailsParams.Product = skuPurchase.productCfg()

    private fun billingPeriodText(priceDetails: ProductDetails.PricingPhase): String {
        val billingPeriod = priceDetails.billingPeriod
        return localizedPeriod(billingPeriod)
    }

    /**
     * Localized text of a billing period
     */
    private fun localizedPeriod(isoCode: String): String {
        // The key is the prefix plus the raw period code; for example, P1M gives "subsprd_P1M".
        return Messages.getString("subsprd_$isoCode")
    }

    /**
     * Format the price text with the price in bold, followed by a suffix for one-time products
     * or by the billing period of the first pricing phase for subscriptions.
     */
    fun formatPriceText(ctx: Context, productDetails: ProductDetails): CharSequence {
        // A one-time offer takes precedence, and when it is present the subscription offers are
        // never read.
        productDetails.oneTimePurchaseOfferDetails?.let { offerDetails ->
            return SpannableStringBuilder().apply {
                // preBold is 0 in the fresh builder, so the bold span covers only the price; for a
                // five-character price it spans 0 to 5. The suffix appended afterwards stays
                // outside the span.
                val preBold = length
                StyleSpan(Typeface.BOLD).also { boldStyle ->
                    append(offerDetails.formattedPrice)
                    setSpan(boldStyle, preBold, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                append(" ").append(ctx.getString(StringResIds.price_suffix_one_time))
            }
        }

        // Only the first offer and its first pricing phase are used; later phases are ignored.
        val pricingPhases = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases
        if (pricingPhases != null) {
            val phase = pricingPhases.pricingPhaseList.firstOrNull()
            if (phase != null) {
                return SpannableStringBuilder().apply {
                    val preBold = length
                    StyleSpan(Typeface.BOLD).also { boldStyle ->
                        append(phase.formattedPrice)
                        setSpan(boldStyle, preBold, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        append(" ").append(
                            ctx.getString(
                                StringResIds.price_per_period,
                                billingPeriodText(phase)
                            )
                        )
                    }
                }
            }
        }
        // Returned when the product has neither a one-time offer nor any subscription pricing
        // phase.
        return "???"
    }

    /**
     * Create the subtitle of the [productDetails]; for subscriptions it names the billing period
     * when there is one.
     *
     * @param ctx context
     * @param productDetails The product details
     */
    fun formatSubtitle(ctx: Context, productDetails: ProductDetails): String {
        // The product type decides the branch, not which offer details are present.
        val isSub = productDetails.productType == BillingClient.ProductType.SUBS
        if (isSub) {
            val billingPeriod = productDetails.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()
                ?.billingPeriod

            // A missing or blank period falls back to the generic subscription subtitle.
            if (billingPeriod != null && !billingPeriod.isBlank()) {
                val period = localizedPeriod(billingPeriod)
                return ctx.getString(StringResIds.subtitle_subscription_period, period)
            }

            return ctx.getString(StringResIds.subtitle_subscription)
        }
        return ctx.getString(StringResIds.subtitle_one_time)
    }
}
