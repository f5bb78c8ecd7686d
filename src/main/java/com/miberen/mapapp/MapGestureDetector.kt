/*
 * Turns raw MotionEvents into map gestures. onTouchEvent passes every event first to
 * MapGestureHelper, then to handleTouch, which runs a small state machine. On up or cancel it
 * always reports onTouchUp. One-finger moves become onScroll deltas measured from the last
 * reported position. A second pointer starts a pinch, and the midpoint and distance of the two
 * fingers then drive onScale on each move. A long press is a delayed Handler message posted on
 * down. It is removed when the finger leaves the touch slop, another pointer lands, the gesture
 * ends or detection is disabled.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.ViewConfiguration
import app.util.LineClipper
import res.DimenRes
import java.lang.ref.WeakReference

/**
 * Detects scrolling, pinching and long presses on the map and reports them to a [MapGestureListener].
 */
@Suppress("DEPRECATION")
class MapGestureDetector(ctx: Context, private val listener: MapGestureListener, width: Int, height: Int) {

    /**
     * True from a two-pointer POINTER_DOWN until one of those two pointers lifts.
     */
    private var pinching = false
    private var lastSpan = 0f
    private var initialSpan = 0f
    private var focusX = 0f
    private var focusY = 0f
    private var prevFocusX = 0f
    private var prevFocusY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var deltaX = 0f
    private var deltaY = 0f
    /**
     * Stays set after the pinch ends. The first one-finger move after a pinch then only resyncs
     * lastX and lastY, so the map does not jump by the distance back to the old finger position.
     * onTouchUp also uses it to report the pinch focus.
     */
    private var pinchStarted = false
    /**
     * Makes the first onScale of a pinch report zero focus movement, because prevFocus and the
     * first move's focus come from different samples.
     */
    private var skipNextDelta = false

    private val focusPoint = PointF()
    private val pointerFilter = EdgeTouchFilter(ctx)
    private val geometry = LineClipper()

    private var enabled = true

    private val touchSlop: Int
    private val touchSlopSquared: Int
    private val minSpan: Int
    /**
     * The view rectangle, later shrunk by minSpan on every side. A down outside it never arms the
     * long press, but onDown is still reported.
     */
    private val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
    private val gestureDetector: MapGestureHelper
    private val handler = GestureLongPressHandler(this)


    init {
        val configuration = ViewConfiguration.get(ctx)
        touchSlop = configuration.scaledTouchSlop
        // Kept squared so the move check can compare squared distances without a square root.
        touchSlopSquared = touchSlop * touchSlop
        // The same dimension serves as the edge margin for bounds and as the smallest finger
        // distance accepted while pinching.
        minSpan = ctx.resources.getDimensionPixelSize(DimenRes.gestureEdgeMargin)

        bounds.inset(minSpan.toFloat(), minSpan.toFloat())
        gestureDetector = MapGestureHelper(ctx, listener)
    }

    private fun computeMidpoint(x0: Float, y0: Float, x1: Float, y1: Float, out: PointF) {
        out.x = (x0 + x1) / 2.0f
        out.y = (y0 + y1) / 2.0f
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val pointerCount = event.pointerCount
        val x = event.x
        val y = event.y

        return when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y

                if (enabled && bounds.contains(x, y)) {
                    // A long press still pending from an earlier down is dropped before the new
                    // one is posted.
                    handler.removeMessages(LONG_PRESS)
                    downX = x
                    downY = y
                    // Both times are uptime milliseconds. With a tap timeout of 100 and a
                    // long-press timeout of 400, the callback fires 500 ms after the finger went
                    // down.
                    handler.sendEmptyMessageAtTime(LONG_PRESS, event.downTime + tapTimeout + longPressTimeout)
                }

                listener.onDown()

                true
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // Any extra pointer cancels the long press, even one the code below then rejects.
                handler.removeMessages(LONG_PRESS)

                if (pointerFilter.isEdgeTouch(event)) {
                    return false
                }

                // Only the second pointer starts a pinch. A third pointer returns false and leaves
                // the pinch state unchanged.
                if (pointerCount != 2) {
                    return false
                }

                pinchStarted = true
                pinching = true

                val x0 = event.getX(0)
                val x10 = event.getX(1)
                val y0 = event.getY(0)
                val y1 = event.getY(1)

                computeMidpoint(x0, y0, x10, y1, focusPoint)
                prevFocusX = focusPoint.x
                prevFocusY = focusPoint.y
                // The starting finger distance that the first onScale divides by.
                initialSpan = geometry.distance(x0, y0, x10, y1).toFloat()
                skipNextDelta = true
                listener.onPinchStart()

                true
            }

            MotionEvent.ACTION_MOVE -> {
                return when {
                    !pinching -> {
                        when {
                            pinchStarted -> {
                                lastX = x
                                lastY = y
                                pinchStarted = false
                                true
                            }

                            else -> {
                                if (enabled) {
                                    // The distance is measured from the down point and truncated
                                    // to Int. With a slop of 8, a move of (6, 6) gives 72 > 64 and
                                    // cancels the long press.
                                    val dx = (event.x - downX).toInt()
                                    val dy = (event.y - downY).toInt()
                                    val distanceSquared = dx * dx + dy * dy
                                    if (distanceSquared > touchSlopSquared) {
                                        handler.removeMessages(LONG_PRESS)
                                    }
                                }

                                deltaX = x - lastX
                                deltaY = y - lastY

                                // lastX and lastY advance only when a delta is reported, so moves
                                // with zero delta accumulate into the next one.
                                if (deltaX != 0f || deltaY != 0f) {
                                    listener.onScroll(deltaX, deltaY)
                                    lastX = x
                                    lastY = y
                                }

                                true
                            }
                        }
                    }

                    // While a pinch is active, events with fewer than two pointers are rejected.
                    pointerCount < 2 -> {
                        return false
                    }

                    pointerFilter.isEdgeTouch(event) -> {
                        return false
                    }


                    else -> {
                        val x0 = event.getX(0)
                        val x1 = event.getX(1)
                        val y0 = event.getY(0)
                        val y1 = event.getY(1)

                        computeMidpoint(x0, y0, x1, y1, focusPoint)
                        val midX = focusPoint.x
                        val midY = focusPoint.y

                        val span = geometry.distance(x0, y0, x1, y1).toFloat()
                        // A span below minSpan skips the update, and the previous focus and span
                        // stay as they were. The next accepted move measures from those values.
                        if (span >= minSpan) {
                            focusX = midX
                            focusY = midY

                            // Guards against dividing by zero when both fingers started at the
                            // same point.
                            val scale = if (initialSpan > 0) {
                                span / initialSpan
                            } else {
                                1f
                            }

                            var dx = focusX - prevFocusX
                            var dy = focusY - prevFocusY

                            if (skipNextDelta) {
                                dx = 0f
                                dy = 0f
                                skipNextDelta = false
                            }

                            listener.onScale(focusX, focusY, scale, dx, dy)

                            lastSpan = span
                            // The base moves to the latest span, so each scale factor is relative
                            // to the previous accepted move. Spans of 200, 220 and 242 give 1.1
                            // twice.
                            initialSpan = lastSpan
                            prevFocusX = focusX
                            prevFocusY = focusY
                        }

                        true
                    }
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount on POINTER_UP still includes the lifting pointer, so the pinch ends
                // only when one of exactly two fingers lifts.
                if (pinching && event.pointerCount == 2) {
                    pinching = false
                    listener.onPinchEnd(focusX, focusY)
                }

                true
            }

            MotionEvent.ACTION_UP -> {
                if (enabled) {
                    handler.removeMessages(LONG_PRESS)
                }

                // onTouchEnd is reported whether or not detection is enabled.
                listener.onTouchEnd()

                true
            }

            MotionEvent.ACTION_CANCEL -> {
                if (enabled) handler.removeMessages(LONG_PRESS)
                true
            }

            else -> false
        }
    }

    fun isEnabled(): Boolean {
        return this.enabled
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // The helper sees every event, including those that handleTouch rejects.
        gestureDetector.onTouchEvent(event)
        val result = handleTouch(event)


        when (action) {
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // After a pinch, the up is reported at the last pinch focus rather than at the
                // lifting finger.
                val x = if (pinchStarted) focusX else event.x
                val y = if (pinchStarted) focusY else event.y

                listener.onTouchUp(x, y)
                pinchStarted = false
                return true;
            }
        }

        return result
    }

    /**
     * Disabling only stops the long press. Scroll and pinch callbacks continue.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) {
            handler.removeMessages(LONG_PRESS)
        }
    }

    interface MapGestureListener {
        fun onDown(): Boolean

        fun onLongPress(x: Float, y: Float)

        fun onScroll(dx: Float, dy: Float): Boolean

        fun onPinchStart(): Boolean

        fun onPinchEnd(focusX: Float, focusY: Float)

        fun onScale(focusX: Float, focusY: Float, factor: Float, dx: Float, dy: Float): Boolean

        fun onScaleAt(focusX: Float, focusY: Float, factor: Float): Boolean

        fun onTouchUp(x: Float, y: Float)

        fun onTouchEnd()
    }

    /**
     * The Handler uses the looper of the thread that creates the detector. The weak reference
     * keeps a pending message from keeping the detector alive.
     */
    private class GestureLongPressHandler(detector: MapGestureDetector) : Handler() {
        private val detectorRef = WeakReference(detector)

        override fun handleMessage(msg: Message) {
            detectorRef.get()?.let {
                if (msg.what == LONG_PRESS) {
                    // Reports where the finger went down, not where it is now.
                    it.listener.onLongPress(it.downX, it.downY)
                }
            }
        }
    }

    companion object {
        // message id of the delayed long-press callback
        private const val LONG_PRESS = 123
        /**
         * Both timeouts are read once, when the class loads.
         */
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
        private val tapTimeout = ViewConfiguration.getTapTimeout()
    }
}
