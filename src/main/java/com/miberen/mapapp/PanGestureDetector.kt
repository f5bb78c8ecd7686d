/*
 * Turns touch events into pan callbacks on the listener. A down records the start point, each move
 * reports the change since the last point, and an up ends the gesture. onTouchEvent is the entry
 * point: it runs handleTouch first, then reports the final position for up or cancel.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent

/**
 * Pan gesture/touch detector.
 */
class PanGestureDetector(
    ctx: Context,
    private val listener: MapGestureDetector.MapGestureListener,
    actionCode: Int,
    pointerId: Int
) {

    private val edgeDetector = EdgeTouchFilter(ctx)

    private var lastX = 0f
    private var lastY = 0f

    private var deltaX = 0f
    private var deltaY = 0f

    private fun handleTouch(event: MotionEvent): Boolean {
        val actionMask = event.actionMasked
        when (actionMask) {

            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                lastX = x
                lastY = y
                listener.onDown()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val x = event.x
                val y = event.y

                // Example: a last point of (100, 200) and a move to (110, 195) give onScroll(10,
                // -5). The last point is only advanced when the delta is non-zero.
                deltaX = x - lastX
                deltaY = y - lastY

                if (deltaX != 0f || deltaY != 0f) {
                    listener.onScroll(deltaX, deltaY)
                    lastX = x
                    lastY = y
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When the first pointer lifts, the last point moves to the second pointer so that
                // the next move does not report a jump.
                if (event.actionIndex == 0) {
                    lastX = event.getX(1)
                    lastY = event.getY(1)
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                listener.onTouchEnd()
                return true
            }
            else -> return actionMask == MotionEvent.ACTION_CANCEL
        }
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        val actionMask = event.actionMasked
        val handled = handleTouch(event)
        // For ACTION_UP, onTouchEnd from handleTouch runs before onTouchUp, while a cancel gets
        // only onTouchUp. Both return true whatever handleTouch returned.
        return if (actionMask == MotionEvent.ACTION_UP || actionMask == MotionEvent.ACTION_CANCEL) {
            val x = event.x
            val y = event.y
            listener.onTouchUp(x, y)
            return true;
        } else {
            handled
        }
    }
}
