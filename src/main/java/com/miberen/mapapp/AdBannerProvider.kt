/*
 * Wraps the Google Mobile Ads SDK and the User Messaging Platform consent flow behind
 * AdController. It starts the SDK in the background, collects consent, and keeps one banner AdView
 * per Activity plus one shared interstitial. addBanner creates banners and stores them in
 * bannerViews, and showAds, hideAds and onDestroy look them up again by the same Activity. The
 * consent flag recorded through notifyConsent gates loadInterstitial. showInterstitial acts only
 * after a successful load has set interstitialLoaded, and it clears that flag again.
 */
package com.miberen.mapapp

import adres.AdStrings
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class AdBannerProvider(ctx: Context, bannerAdId: String, private val admobInterstitialKey: String) :
    AdController(bannerAdId) {

    /**
     * Keyed by Activity so each screen's banner can be found again; onDestroy removes the entry so
     * the map stops referencing that Activity.
     */
    private val bannerViews = HashMap<Activity, AdView>()
    private var interstitial: InterstitialAd? = null
    /**
     * Set true only by a successful interstitial load, and cleared before each load and after each
     * show, so showInterstitial returns false until the current load succeeds.
     */
    private var interstitialLoaded = false
    /**
     * Last consent result passed through notifyConsent; loadInterstitial reads it to decide
     * whether to skip loading.
     */
    private var consentGiven = false

    init {
        // SDK initialization is started from an IO coroutine; its completion lambda only logs each
        // adapter's description and latency.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(ctx.applicationContext) { initStatus: InitializationStatus ->
                // Log the status of various adapters
                val statusMap = initStatus.adapterStatusMap
                for (adapterClass in statusMap.keys) {
                    // The `!!` cannot fail here because the key is taken from this same map's key
                    // set.
                    val status = statusMap[adapterClass]!!

                    val statusLog = String.format(
                        "Adapter name: %s, Description: %s, Latency: %d",
                        adapterClass,
                        status.description,
                        status.latency
                    )
                    Log.d("Admob", statusLog)
                }
            }
        }
    }

    /**
     * Records the flag before invoking cb, so code run from cb, such as loadInterstitial, already
     * sees the new value.
     */
    private fun notifyConsent(activity: Activity, cb: (AdController.ConsentResult) -> Unit, consent: AdController.ConsentResult) {
        this.consentGiven = consent.consentGiven
        cb(consent)
    }

    /**
     * cb can be called more than once: right away with the stored canRequestAds value, then again
     * when the info update or the form finishes.
     */
    override fun requestConsent(activity: Activity, cb: (AdController.ConsentResult) -> Unit) {
        val context = activity.applicationContext
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(context)
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // Runs after a successful info update; UMP shows the form only when it is
                // required, otherwise the listener fires at once with no error.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    // if form error notify listener with value that no consent is given
                    formError?.let {
                        val msg = formError.errorCode.toString() + ": " + formError.message
                        // A form error is always reported as no consent, whatever canRequestAds
                        // says, with the text "errorCode: message".
                        notifyConsent(activity, cb, AdController.ConsentResult(false, msg))
                        return@loadAndShowConsentFormIfRequired
                    }

                    // check consent from consentInformation
                    notifyConsent(activity, cb, AdController.ConsentResult(consentInformation.canRequestAds()))
                }
            },
            { formError ->
                val msg = formError.errorCode.toString() + ": " + formError.message
                // When the info update fails, the stored canRequestAds value is still reported,
                // with the error text attached.
                notifyConsent(activity, cb, AdController.ConsentResult(consentInformation.canRequestAds(), msg))
            }
        )

        // Runs synchronously, before either asynchronous callback, so the caller gets an immediate
        // answer from the consent state already stored on the device.
        notifyConsent(activity, cb, AdController.ConsentResult(consentInformation.canRequestAds()))
    }

    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)

        // destroy releases the AdView's resources, and removing the entry drops the reference to
        // the Activity.
        val avDC = bannerViews[activity]
        if (avDC != null) {
            avDC.destroy()
            bannerViews.remove(activity)
        }
    }

    override fun getProviderName(ctx: Context): String {
        return ctx.getString(AdStrings.providerName)
    }

    override fun hideAds(activity: Activity) {
        super.hideAds(activity)

        val avDC = bannerViews[activity]
        // isShown is true only when the view and all its parents are visible and attached, so
        // hideBanner is not called for a banner that is already hidden.
        if (avDC != null && avDC.isShown) {
            hideBanner(activity, avDC)
        }
    }

    /**
     * Adds a banner to the given ad container.
     */
    override fun addBanner(activity: Activity, container: LinearLayout, listener: AdController.BannerListener?) {
        // A new AdView is created on every call; the container is emptied first so it holds only
        // this banner.
        val avDC = AdView(activity)
        avDC.adUnitId = bannerAdId
        avDC.setAdSize(AdSizeProvider.getAdSize(activity))
        container.removeAllViews()
        container.addView(avDC)

        val adRequest = AdRequest.Builder().build()
        // Without a listener, no AdListener is attached, so a failed load neither tries the
        // fallback nor sets the view to GONE.
        listener?.let {
            avDC.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (listener.hasFallback()) {
                        showFallbackBanner(activity, avDC, listener)
                    }
                    // GONE is the state showAds checks before calling showBanner for this view.
                    avDC.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    listener.onBannerLoaded(avDC)
                    val className = avDC.responseInfo?.mediationAdapterClassName
                    Log.d("Admob", "Banner adapter class name: $className")
                }
            }
        }

        avDC.loadAd(adRequest)
        // Stores the latest banner for the Activity, replacing any earlier entry.
        bannerViews[activity] = avDC
    }

    override fun loadInterstitial(activity: Activity) {
        // Skip loading while consent is required but not given
        if (isConsentRequired() && !consentGiven) return

        // try to load a new interstitial add
        interstitialLoaded = false
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            activity, admobInterstitialKey, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(p0: InterstitialAd) {
                    interstitial = p0

                    interstitialLoaded = true
                }

                // Failure is only logged; the flag stays false, so showInterstitial returns false
                // until a later load succeeds.
                override fun onAdFailedToLoad(p0: LoadAdError) {
                    Log.i(AdBannerProvider::class.java.name, "(onAdFailedToLoad()")
                }
            }
        )
    }

    override fun showPrivacyOptions(activity: Activity, errorCallback: (String) -> Unit) {
        // Only errors are reported: the message goes to errorCallback and to the log, and success
        // triggers no callback.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            formError?.let {
                errorCallback(it.message)
                Log.e("Ad consent", it.message)
            }
        }
    }

    override fun showInterstitial(activity: Activity): Boolean {
        // The return value tells whether a show was attempted.
        return if (interstitialLoaded) {
            interstitial?.show(activity)
            interstitialLoaded = false

            true
        } else false
    }

    override fun showAds(activity: Activity) {
        super.showAds(activity)

        val avDC = bannerViews[activity]
        if (avDC != null && avDC.visibility == View.GONE) {
            showBanner(activity, avDC)
        }
    }

    companion object
}
