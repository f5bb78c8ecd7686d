/*
 * Decides whether a multi-touch is near the screen border. It converts the first and second
 * pointers to screen coordinates and tests each one against the system edge slop.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Filter to check if multi-touch is near the screen edges
 */
class EdgeTouchFilter(private val ctx: Context) {

    private val edgeSlop = ViewConfiguration.get(ctx).scaledEdgeSlop.toFloat()

    private var maxX = 0f
    private var maxY = 0f

    fun pointerX(event: MotionEvent, pointerId: Int): Float {
        // Adds the first pointer's raw-minus-local offset to turn a view coordinate into a screen
        // coordinate. It returns 0 when there is no pointer at that index.
        val offset = event.rawX - event.x

        return if (pointerId < event.pointerCount) event.getX(pointerId) + offset else 0f
    }

    fun pointerY(event: MotionEvent, pointerId: Int): Float {
        val offset = event.rawY - event.y

        return if (pointerId < event.pointerCount) event.getY(pointerId) + offset else 0f
    }

    fun isEdgeTouch(event: MotionEvent): Boolean {
        val displayMetrics = ctx.resources.displayMetrics
        // Example: a width of 1080 and a slop of 24 give maxX 1056, so x below 24 or above 1056
        // counts as near the border.
        maxX = displayMetrics.widthPixels - edgeSlop
        maxY = displayMetrics.heightPixels - edgeSlop

        val rawX = event.rawX
        val rawY = event.rawY
        val x1 = pointerX(event, 1)
        val y1 = pointerY(event, 1)

        val startingNearBorder = rawX < edgeSlop || rawY < edgeSlop || rawX > maxX || rawY > maxY
        val movingToBorder = x1 < edgeSlop || y1 < edgeSlop || x1 > maxX || y1 > maxY

        // The result is true when either point is near a border. With a single pointer, x1 and y1
        // are 0, which is below any positive slop.
        return (startingNearBorder && movingToBorder) || (startingNearBorder || movingToBorder)
    }
}
