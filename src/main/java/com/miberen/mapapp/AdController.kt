package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Controls the banner/interstitial ads of the free version: consent, banner placement in the
 * map screen's ad container (view id ad_place) and showing/hiding. Ads are only attached while
 * the app is not the Pro version.
 */
abstract class AdController(protected val bannerAdId: String) {

    /** true when the ad content is unlocked (no purchase needed to show it). */
    abstract val unlocked: Boolean

    abstract var isPendingPurchase: Boolean

    /** Activities whose ads are currently hidden. */
    private val hiddenFor = HashSet<Activity>()

    /**
     * Result of a consent request. A banner may be shown when consent was given.
     */
    class ConsentResult(val consentGiven: Boolean, val message: String? = null) {
        val showBanner: Boolean
            get() = consentGiven
    }

    /**
     * Callbacks of a banner.
     */
    interface BannerListener {
        /** The banner has been loaded and is shown. */
        fun onBannerLoaded(banner: View)

        /** true when a fallback banner is to be shown if loading fails. */
        fun hasFallback(): Boolean = false

        /** Shows the fallback banner in place of the failed one. */
        fun onShowFallback(activity: Activity) {}
    }

    /**
     * Whether the consent of the user must be asked before ads are requested.
     */
    open fun isConsentRequired(): Boolean = true

    fun requiresConsent(): Boolean = isConsentRequired()

    abstract fun requestConsent(activity: Activity, cb: (ConsentResult) -> Unit)

    abstract fun getProviderName(ctx: Context): String

    abstract fun addBanner(activity: Activity, container: LinearLayout, listener: BannerListener?)

    abstract fun loadInterstitial(activity: Activity)

    abstract fun showInterstitial(activity: Activity): Boolean

    abstract fun showPrivacyOptions(activity: Activity, errorCallback: (String) -> Unit)

    open fun onDestroy(activity: Activity) {
        hiddenFor.remove(activity)
    }

    open fun hideAds(activity: Activity) {
        hiddenFor.add(activity)
    }

    open fun showAds(activity: Activity) {
        hiddenFor.remove(activity)
    }

    fun areAdsHidden(activity: Activity): Boolean = hiddenFor.contains(activity)

    protected fun hideBanner(activity: Activity, banner: View) {
        banner.visibility = View.GONE
    }

    protected fun showBanner(activity: Activity, banner: View) {
        banner.visibility = View.VISIBLE
    }

    protected fun showFallbackBanner(activity: Activity, banner: View, listener: BannerListener) {
        banner.visibility = View.GONE
        listener.onShowFallback(activity)
    }

    /**
     * Places the banner into the activity's ad container, unless the app is the Pro version.
     */
    fun attach(activity: Activity) {
        if (AppUtils.isProVersion(activity.application)) {
            return
        }
        val container = activity.findViewById<LinearLayout>(R.id.ad_place) ?: return
        container.visibility = View.VISIBLE
        addBanner(activity, container, object : BannerListener {
            override fun onBannerLoaded(banner: View) {
                if (areAdsHidden(activity)) {
                    hideBanner(activity, banner)
                }
            }
        })
    }

    /**
     * Removes the banner from the activity's ad container.
     */
    fun detach(activity: Activity) {
        onDestroy(activity)
        activity.findViewById<LinearLayout>(R.id.ad_place)?.let {
            it.removeAllViews()
            it.visibility = View.GONE
        }
    }
}
