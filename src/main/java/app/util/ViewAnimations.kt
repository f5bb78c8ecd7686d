package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import kotlin.math.max

object ViewAnimations {

    private class HideOnEndListener(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * Run the hide reveal.
     *
     * @param v the view
     */
    private fun runHideReveal(v: View) {

        val anim = ViewAnimationUtils.createCircularReveal(v, (v.left + v.right) / 2,
                (v.top + v.bottom) / 2, v.width.toFloat(), 0f)
        anim.addListener(HideOnEndListener(v))
        anim.start()
    }

    /**
     * Run the show reveal.
     *
     * @param v the view
     */
    private fun runShowReveal(v: View) {

        if (v.isAttachedToWindow) {
            try {
                val d = max(v.width.toDouble(), v.height.toDouble())
                val anim = ViewAnimationUtils.createCircularReveal(v, (v.left + v.right) / 2,
                        (v.top + v.bottom) / 2, 0f, d.toFloat())
                v.visibility = View.VISIBLE
                anim.start()
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }

        }
    }

    /**
     * Hide a View with a 'reveal' animation.
     *
     * @param v [android.view.View]
     */
    fun hideWithReveal(v: View) {
        if (v.visibility != View.VISIBLE) return

        runHideReveal(v)
    }

    /**
     * Show a View with a 'reveal' animation.
     *
     * @param v [android.view.View]
     */
    fun showWithReveal(v: View) {
        if (v.visibility == View.VISIBLE) {
            // nothing to do...
        } else {
            runShowReveal(v)
        }
    }

    private class RemoveViewListener(private val view: View, private val parent: ViewGroup) : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation) {}
        override fun onAnimationStart(p0: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            parent.removeView(view)
        }
    }

    /**
     * Fade in a view.
     *
     * @param context [android.content.Context]. OPTIONAL.
     * @param v [android.view.View]
     */
    fun fadeIn(context: Context?, v: View) {
        if (context == null) return
        if (v.tag == "inFadeOut") {
            v.animation?.setAnimationListener(null)
            v.clearAnimation()
            v.tag = null
        } else if (v.visibility == View.VISIBLE) return
        v.startAnimation(AnimationUtils.loadAnimation(context, AppRes.Anim.fadeIn))
        v.visibility = View.VISIBLE
    }

    /**
     * Fade out a view and call remove on the given parent [android.view.ViewGroup] when animation has ended.
     *
     * @param context [android.content.Context]. OPTIONAL.
     * @param parent [android.view.ViewGroup]
     * @param v [android.view.View]
     */
    fun fadeOutAndRemove(context: Context?, parent: ViewGroup, v: View) {
        if (context == null) return
        val anim = AnimationUtils.loadAnimation(context, AppRes.Anim.fadeOut)
        anim.setAnimationListener(RemoveViewListener(v, parent))
        v.startAnimation(anim)
    }

    private class FadeOutListener(private val view: View, private val onEnd: ((Boolean) -> Unit)?) : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation) {}
        override fun onAnimationStart(p0: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            view.tag = null
            view.visibility = View.GONE
            onEnd?.invoke(true)
        }
    }

    /**
     * Fade out a view.
     *
     * @param context [android.content.Context]. OPTIONAL.
     * @param v [android.view.View]. OPTIONAL.
     * @param onEnd optional callback, invoked with true when the fade out animation has ended.
     * @return true if the fade out animation was started
     */
    /** Fades the label [v] out (see [fadeOut]). */
    fun hideLabel(context: Context?, v: View?): Boolean = fadeOut(context, v)

    fun fadeOut(context: Context?, v: View?, onEnd: ((Boolean) -> Unit)? = null): Boolean {
        if (context == null || v == null) return false
        if (v.visibility == View.GONE) return false
        if (!v.isShown) {
            v.visibility = View.GONE
            return false
        }

        if (v.tag == "inFadeOut") return false

        v.setTag("inFadeOut")
        val anim = AnimationUtils.loadAnimation(context, AppRes.Anim.fadeOut)
        anim.setAnimationListener(FadeOutListener(v, onEnd))
        v.startAnimation(anim)

        return true
    }

    fun loadAnimation(ctx: Context, id: Int): Animation = AnimationUtils.loadAnimation(ctx, id)


    enum class Edge { Top, Bottom, Left, Right }

    /**
     * Slide in a View from the side.
     *
     * @param ctx [Context]
     * @param v [View]
     * @param positoinInfo [Edge]
     */
    fun slideIn(ctx: Context, v: View, positoinInfo: Edge) {

        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
        } else {
            val animResId = when (positoinInfo) {
                Edge.Left -> AppRes.Anim.slideInLeft
                Edge.Right -> AppRes.Anim.slideInRight
                Edge.Top -> AppRes.Anim.slideInTop
                Edge.Bottom -> AppRes.Anim.slideInBottom
            }
            v.startAnimation(AnimationUtils.loadAnimation(ctx, animResId))
            v.visibility = View.VISIBLE
        }
    }

    class HideOnEndAnimationListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(p0: Animation) {}
        override fun onAnimationRepeat(p0: Animation) {}
        override fun onAnimationEnd(p0: Animation) {
            view.visibility = View.GONE
        }
    }

    /**
     * Slide out a View from the side.
     *
     * @param ctx [Context]
     * @param v [View]
     * @param positoinInfo [Edge]
     */
    fun slideOut(ctx: Context, v: View, positoinInfo: Edge) {
        if (!v.isShown) {
            v.visibility = View.GONE
            return
        }

        val animResId = when (positoinInfo) {
            Edge.Left -> AppRes.Anim.slideOutLeft
            Edge.Right -> AppRes.Anim.slideOutRight
            Edge.Top -> AppRes.Anim.slideOutTop
            Edge.Bottom -> AppRes.Anim.slideOutBottom
        }

        val anim = AnimationUtils.loadAnimation(ctx, animResId)
        anim.setAnimationListener(HideOnEndAnimationListener(v))
        v.startAnimation(anim)
    }

}
