package com.miberen.mapapp.ui

import android.graphics.Canvas

/**
 * Something drawn at an anchor point on a canvas, e.g. a callout bubble.
 */
interface Anchor {

    /** The shapes a callout background can take. */
    enum class BubbleShape { Rect, RoundedRect, Circle, RectWithArrow, None }

    /**
     * Draws at the given anchor position, rotated by [angle] degrees around it.
     */
    fun draw(c: Canvas, x: Float, y: Float, angle: Float = 0f)

    /** Draws unrotated at the given anchor position. */
    fun drawBubble(c: Canvas, x: Float, y: Float) = draw(c, x, y, 0f)
}
