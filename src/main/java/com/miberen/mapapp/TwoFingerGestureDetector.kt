/*
 * Tracks a two-finger rotation. A second pointer going down stores a copy of the event as the
 * start, and each later move compares the vector between the two pointers with the start vector.
 * While pointerTracker.isEdgeTouch reports true, the start is held back and checked again on each
 * move. Once the gesture runs, the listener gets the midpoint and the angle, and reset recycles
 * the stored event copies when a pointer lifts or the gesture is cancelled.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent

/**
 * Detects two finger rotation gestures and passes the midpoint and the rotation angle to the listener.
 */
class TwoFingerGestureDetector(ctx: Context, l: MapGestureDetector.MapGestureListener) {

    companion object {}

    private var prevDx = 0f
    private var prevDy = 0f
    private var curDx = 0f
    private var curDy = 0f
    private var gestureStarted = false
    private var startEvent: MotionEvent? = null
    private var currentEvent: MotionEvent? = null
    private var currentPressure = 0f
    private var startPressure = 0f
    private var multiTouch = false
    private val listener = l
    private val pointerTracker = EdgeTouchFilter(ctx)
    private val midPoint = PointF()

    private fun computeMidpoint(x1: Float, y1: Float, x2: Float, y2: Float, out: PointF) {
        out.x = (x1 + x2) / 2
        out.y = (y1 + y2) / 2
    }

    private fun midpointOf(e: MotionEvent, out: PointF) {
        computeMidpoint(e.getX(0), e.getY(0), e.getX(1), e.getY(1), out)
    }

    private fun computeAngle(): Float {
        // Gives the angle of the current pointer vector minus that of the start vector, in degrees
        // and not normalised, so results lie in (-360, 360); for example, start (100,0) and
        // current (0,100) give 90.
        return Math.toDegrees((Math.atan2(curDy.toDouble(), curDx.toDouble()) - Math.atan2(prevDy.toDouble(), prevDx.toDouble()))).toFloat()
    }

    private fun handleGestureEvent(action: Int, event: MotionEvent) {
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                updateGestureState(event)
                // Moves are passed on only while pressure stays above 0.67 of the start pressure;
                // for example, 0.9 at the start and 0.6 now gives 0.667, which is skipped.
                if (currentPressure / startPressure > 0.67f) {
                    midpointOf(event, midPoint)
                    if (listener.onScaleAt(midPoint.x, midPoint.y, computeAngle())) {
                        // When the listener takes the rotation, this event becomes the new start,
                        // so the next angle is measured from here and each callback gets only the
                        // change.
                        startEvent!!.recycle()
                        startEvent = MotionEvent.obtain(event)
                    }
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                updateGestureState(event)
                reset()
            }

            MotionEvent.ACTION_CANCEL -> reset()
        }
    }

    private fun handleGestureStart(action: Int, event: MotionEvent) {
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                if (multiTouch) {
                    multiTouch = pointerTracker.isEdgeTouch(event)
                    if (!multiTouch) {
                        gestureStarted = true
                    }
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                reset()
                startEvent = MotionEvent.obtain(event)
                updateGestureState(event)
                multiTouch = pointerTracker.isEdgeTouch(event)
                if (!multiTouch) {
                    gestureStarted = true
                }
            }

            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> reset()
        }
    }

    private fun reset() {
        if (startEvent != null) startEvent!!.recycle()
        startEvent = null
        if (currentEvent != null) currentEvent!!.recycle()
        currentEvent = null
        gestureStarted = false
        multiTouch = false
    }

    private fun updateGestureState(event: MotionEvent) {
        // Without a start event there is nothing to compare against; indices 0 and 1 assume two
        // pointers are down.
        if (startEvent == null) {
            return
        }
        if (currentEvent != null) currentEvent!!.recycle()
        currentEvent = MotionEvent.obtain(event)
        currentPressure = event.getPressure(event.actionIndex)
        startPressure = startEvent!!.getPressure(startEvent!!.actionIndex)
        val p0x = startEvent!!.getX(0)
        val p0y = startEvent!!.getY(0)
        val p1x = startEvent!!.getX(1)
        val p1y = startEvent!!.getY(1)
        prevDx = p1x - p0x
        prevDy = p1y - p0y
        val p2x = event.getX(0)
        val p2y = event.getY(0)
        val p3x = event.getX(1)
        val p3y = event.getY(1)
        curDx = p3x - p2x
        curDy = p3y - p2y
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // Always returns true so the view keeps receiving the gesture's events.
        val actionMasked = event.action and MotionEvent.ACTION_MASK
        if (!gestureStarted) handleGestureStart(actionMasked, event) else handleGestureEvent(actionMasked, event)
        return true
    }
}
