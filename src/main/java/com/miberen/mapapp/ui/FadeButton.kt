/*
 * A button whose show and hide run a short alpha fade, lasting the configured fade duration,
 * instead of switching visibility instantly; calls that would not change visibility do nothing.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import androidx.appcompat.widget.AppCompatButton
import res.Integers

/**
 * Overwrite AppCompatButton to fade in an out the button, instead of just
 * setting the visibility to VISIBLE / GONE.
 *
 */
class FadeButton(ctx: Context, attr: AttributeSet?) : AppCompatButton(ctx, attr) {

    private val animDuration = resources.getInteger(Integers.fadeDuration).toLong()

    /**
     * The animation starts first and visibility is set right after, so a hide still shows its
     * fade-out from full opacity.
     */
    private fun animateTo(newVisibility: Int, alphaStart: Float, alphaEnd: Float) {
        val anim = AlphaAnimation(alphaStart, alphaEnd)
        anim.duration = animDuration
        startAnimation(anim)
        visibility = newVisibility
    }

    fun hide() {
        if (visibility == View.GONE) return
        animateTo(View.GONE, 1f, 0f)
    }

    fun show() {
        if (visibility == View.VISIBLE) return
        animateTo(View.VISIBLE, 0f, 1f)
    }
}
