/*
 * Base for banner ad wrappers: subclasses load the ad and report readiness, while this class holds
 * the attached banner view and handles showing, hiding and removing it. attachBannerView moves the
 * ad view out of its parent, inflates a drag layout into that parent, and keeps the result as
 * bannerView. hideBanner, showBanner and destroyBanner act only on that view and do nothing before
 * attachment. Hiding fades the view out and sets it GONE when the animation ends; showing fades it
 * in only when it is GONE, so the two pair up.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import callbacks.CtorFunction

/**
 * Wrapper for a banner Ad implementation.
 *
 */
abstract class BannerAd protected constructor(protected val bannerAdUnitId: String) {

    private val autoLoad = true

    private val retryOnFail = true

    private var bannerView: View? = null

    abstract val isReady: Boolean

    abstract val isAvailable: Boolean

    abstract fun loadAd(activity: Activity, ctor: CtorFunction?)

    abstract fun loadAndAddBannerToContainer(activity: Activity, layout: LinearLayout, listener: BannerListener? = null)

    fun onStart() {
    }

    abstract fun refreshAd(activity: Activity, ctor: CtorFunction?)

    fun onStop() {
    }

    abstract fun onDestroy(activity: Activity)

    /**
     * For a given context get a displayable name for the Ad.
     *
     * @param context Context
     * @return Displayable name
     */
    abstract fun getAdLabel(context: Context): String

    /**
     * @param activity Activity
     * @return true if the conditions for showing an ad are met.
     */
    abstract fun canShowAd(activity: Activity): Boolean

    /**
     * Hides the banner and removes it from its parent.
     */
    open fun destroyBanner(activity: Activity) {
        bannerView?.let { v ->
            v.visibility = View.GONE
            // A view that is already detached skips removal but is still dropped from bannerView.
            val p = v.parent as ViewGroup?
            p?.let {
                it.removeView(v)
                it.requestLayout()
            }
            // With the reference cleared, later hide, show and destroy calls do nothing until a
            // new banner is attached.
            bannerView = null
        }
    }

    private fun onCloseClicked(listener: BannerListener?, v: View) {
        listener?.onBannerClosed()
    }

    protected fun fadeIn(ctx: Context, v: View) {
        val animFadeIn = AnimationUtils.loadAnimation(ctx, PageStrings.anim.fade_in)
        v.startAnimation(animFadeIn)
        // Visibility is set right after the animation starts, so the view appears at once while it
        // fades in.
        v.visibility = View.VISIBLE
    }

    protected fun fadeOut(ctx: Context, v: View) {
        val animFadeOut = AnimationUtils.loadAnimation(ctx, PageStrings.anim.fade_out)
        // The view becomes GONE only when the fade-out finishes, so it stays on screen during the
        // animation.
        animFadeOut.setAnimationListener(FadeOutListener(v))
        v.startAnimation(animFadeOut)
    }

    class FadeOutListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }
    }

    /**
     * Hides the ad if the ad was shown.
     */
    open fun hideBanner(activity: Activity) {
        bannerView?.let {
            // isShown also requires every ancestor to be visible, so a banner inside a hidden
            // parent is not faded.
            if (it.isShown) {
                fadeOut(activity, it)
            }
        }
    }

    /**
     * Shows the ad again if it is hidden.
     */
    open fun showBanner(activity: Activity) {
        bannerView?.let {
            // A view that is only INVISIBLE is not shown again; only GONE, as set by
            // FadeOutListener, qualifies, or a view still fading out, whose listener then goes.
            if (it.visibility == View.GONE || it.animation?.hasEnded() == false) {
                it.animation?.setAnimationListener(null)
                fadeIn(activity, it)
            }
        }
    }

    /**
     * Attach the ad (in the layout).
     *
     * @param activity Activity
     * @param adView View
     * @param listener BannerListener
     */
    protected fun attachBannerView(activity: Activity, adView: View?, listener: BannerListener?) {
        if (adView != null) {
            // The ad view must already have a parent, since this non-null cast throws on a view
            // without one.
            val prnt = adView.parent as ViewGroup
            prnt.removeView(adView)
            val inflater = activity.layoutInflater
            // With attachToRoot true, inflate returns the parent itself, so dragView and
            // bannerView refer to the parent container rather than the drag layout's own root.
            val dragView = inflater.inflate(PageStrings.layout.ad_drag_layout, prnt, true)
            (prnt.getChildAt(prnt.childCount - 1) as ViewGroup).addView(adView)
            prnt.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Any tap on that view reports onBannerClosed to the listener; isDismissable is not
            // consulted here.
            dragView.setOnClickListener {
                onCloseClicked(listener, it)
            }
            bannerView = dragView
            listener?.onBannerReady(dragView)
        }
    }

    abstract class BannerListener {
        /**
         * The ad view is ready to be shown.
         *
         * @param bannerContainer View
         */
        abstract fun onBannerReady(bannerContainer: View)

        /**
         * @return true if it's dismissible.
         */
        abstract fun isDismissable(): Boolean

        /**
         * Callback for when banner was closed (dismissed).
         */
        abstract fun onBannerClosed()
    }

    /**
     * Config for a banner Ad.
     */
    class BannerConfig(val collapsible: Boolean, val label: String? = null)
}
