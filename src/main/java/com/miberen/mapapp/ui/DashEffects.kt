package com.miberen.mapapp.ui

import android.graphics.DashPathEffect

/**
 * Dash patterns for dashed lines, scaled to the line's stroke width.
 */
object DashEffects {

    /** Dashes three stroke widths long, gaps two stroke widths long. */
    fun createDashPathEffect(strokeWidth: Float): DashPathEffect {
        val w = if (strokeWidth > 0f) strokeWidth else 1f
        return DashPathEffect(floatArrayOf(3f * w, 2f * w), 0f)
    }
}
