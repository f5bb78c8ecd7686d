/*
 * Holds a marker label's text bubble, its screen position and its visibility, and showLabel sets
 * all three at once. The bubble is centered horizontally and bottom-aligned, and the small_gap
 * dimension is passed as its last argument.
 */
package com.miberen.mapapp.ui

import android.content.Context
import androidx.core.content.ContextCompat

import com.miberen.mapapp.DimenRes

import res.AppColorRes
import res.AppDimenRes

/**
 * Marker label holds current position and whether the marker label should be displayed.
 */
class MarkerLabel(ctx: Context, x: Float, y: Float) {
    /**
     * Stays false until showLabel is called; callers may also change it directly.
     */
    var isVisible = false
    var posX = x
        private set
    var posY = y
        private set
    var labelHeight: Float = 0f
        private set

    val labelView: TextItem

    init {
        val res = ctx.resources
        val textSize = res.getDimension(AppDimenRes.label_text_size)
        val arrowLength = res.getDimension(AppDimenRes.small_gap)
        labelView = TextItem(
            ctx,
            null,
            textSize,
            ContextCompat.getColor(ctx, AppColorRes.marker_label_text),
            ContextCompat.getColor(ctx, AppColorRes.marker_label_bg),
            HAlign.CENTER,
            VAlign.BOTTOM,
            arrowLength
        )
        // labelHeight ends up as the marker offset plus text size plus small_gap, e.g. 10 + 14 + 6
        // = 30; only the offset part is passed to the bubble.
        labelHeight = res.getDimension(DimenRes.marker_label_offset)
        labelView.offset = labelHeight
        labelHeight += textSize + arrowLength
    }

    /**
     * Show the label at the given position.
     */
    fun showLabel(x: Float, y: Float, label: String) {
        posX = x
        posY = y
        isVisible = true
        labelView.text = label
    }
}
