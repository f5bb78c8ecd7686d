/*
 * Draws a rectangular frame over the view, dims everything outside it and marks it with round
 * handles. updateFrameBounds places a default frame from the view size and mode, and runs on size
 * and mode changes. On ACTION_DOWN, onTouchEvent works out whether a corner, an edge or the
 * interior was hit and stores that as bits in touchMode. ACTION_MOVE then shifts those sides by
 * the pointer delta, kept inside the view and above a minimum size, and redraws after each
 * accepted step.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.DimenRes

/**
 * View that draws a movable and resizable frame and dims the area outside of it.
 *
 */
class SetImageFrameView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    /**
     * A corner combines one horizontal and one vertical flag, e.g. LEFT or UP = 6, and the move
     * code tests each bit; CENTER is matched only by equality.
     */
    companion object {
        // bit flags for the part of the frame that is being dragged
        private const val TOUCH_MODE_NONE = 0
        private const val TOUCH_MODE_CENTER = 1
        private const val TOUCH_MODE_LEFT = 2
        private const val TOUCH_MODE_UP = 4
        private const val TOUCH_MODE_RIGHT = 8
        private const val TOUCH_MODE_DOWN = 16
    }

    var mode = FrameMode.NORMAL
        set(value) {
            // Recomputes only on a real change, so setting the same mode keeps a frame the user
            // has moved.
            if (value != field) {
                field = value
                updateFrameBounds()
                invalidate()
            }
        }

    var aspectRatio = 1.0f
        set(value) {
            // If the mode is already KEEP_ASPECT_RATIO, the mode setter sees no change, so a new
            // ratio recomputes the frame here.
            val ratioChanged = value != field
            field = value
            if (ratioChanged && mode == FrameMode.KEEP_ASPECT_RATIO) {
                updateFrameBounds()
                invalidate()
            }
            mode = FrameMode.KEEP_ASPECT_RATIO
        }

    private val fillPaint = Paint().apply {
        color = Color.parseColor("#66000000")
        style = Paint.Style.FILL
    }
    private val strokePaint = Paint().apply {
        color = Color.parseColor("#cc3333cc")
        style = Paint.Style.STROKE
        strokeWidth = strokeWidth
        isAntiAlias = true
    }
    private val handleRadius = ctx.resources.getDimension(DimenRes.frame_handle_size)
    /**
     * The hit tolerance equals the handle radius, and minFrameSize is twice that, so opposite
     * sides stay at least one handle diameter apart.
     */
    private val touchSlop = ctx.resources.getDimension(DimenRes.frame_handle_size)
    private val minFrameSize = touchSlop * 2

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var frameLeft = 0f
    private var frameRight = 0f
    private var frameTop = 0f
    private var frameBottom = 0f

    private var touchMode = 0
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private val hitRect = RectF()

    private fun setLastTouch(ex: Float, ey: Float) {
        lastTouchX = ex
        lastTouchY = ey
    }

    /**
     * The frame's left and right sides sit a quarter of the view width in from the edges. NORMAL
     * sets top and bottom the same way, while KEEP_ASPECT_RATIO centres a height of width /
     * aspectRatio. Example: an 800x1200 view with ratio 2 gives left 200, right 600, top 500 and
     * bottom 700; in NORMAL, top is 300 and bottom 900.
     */
    private fun updateFrameBounds() {
        val initialMarginHor = viewWidth / 4f
        val initialMarginVer = viewHeight / 4f

        frameLeft = initialMarginHor
        frameRight = viewWidth - initialMarginHor
        when (mode) {
            FrameMode.NORMAL -> {
                frameTop = initialMarginVer
                frameBottom = viewHeight - initialMarginVer
            }

            FrameMode.KEEP_ASPECT_RATIO -> {
                val width = frameRight - frameLeft
                val centerY = viewHeight / 2f
                val offset = width / aspectRatio / 2f
                frameTop = centerY - offset
                frameBottom = centerY + offset
            }
        }
    }

    /**
     * The top and bottom strips span the full width, while the side strips cover only the frame's
     * height, so no area is dimmed twice.
     */
    override fun onDraw(canvas: Canvas) {
        // Dim the area outside the frame
        canvas.drawRect(0f, 0f, viewWidth, frameTop, fillPaint)
        canvas.drawRect(0f, frameBottom, viewWidth, viewHeight, fillPaint)
        canvas.drawRect(0f, frameTop, frameLeft, frameBottom, fillPaint)
        canvas.drawRect(frameRight, frameTop, viewWidth, frameBottom, fillPaint)

        // Draw the resizable frame
        strokePaint.style = Paint.Style.STROKE
        canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, strokePaint)
        // The handles reuse this paint with FILL; the STROKE set above restores it for the frame
        // on the next draw.
        strokePaint.style = Paint.Style.FILL

        val centerX = frameLeft + (frameRight - frameLeft) * 0.5f
        val centerY = frameTop + (frameBottom - frameTop) * 0.5f
        if (mode == FrameMode.NORMAL) {
            canvas.drawCircle(frameLeft, centerY, handleRadius, strokePaint)
            canvas.drawCircle(frameRight, centerY, handleRadius, strokePaint)
            canvas.drawCircle(centerX, frameTop, handleRadius, strokePaint)
            canvas.drawCircle(centerX, frameBottom, handleRadius, strokePaint)
        }
        canvas.drawCircle(frameLeft, frameTop, handleRadius, strokePaint)
        canvas.drawCircle(frameRight, frameTop, handleRadius, strokePaint)
        canvas.drawCircle(frameLeft, frameBottom, handleRadius, strokePaint)
        canvas.drawCircle(frameRight, frameBottom, handleRadius, strokePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        updateFrameBounds()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchMode = TOUCH_MODE_NONE
                // Hit tests run in priority order: corners, then the left and right edges, then
                // top and bottom, then the interior. Each corner zone is a square of side 2 *
                // touchSlop; e.g. with touchSlop 24 and a corner at (200, 300), a down at (210,
                // 290) gives LEFT or UP.
                hitRect.set(frameLeft, frameTop, frameLeft, frameTop)
                hitRect.inset(-touchSlop, -touchSlop)
                if (hitRect.contains(x, y)) {
                    touchMode = TOUCH_MODE_LEFT or TOUCH_MODE_UP
                } else {
                    hitRect.set(frameLeft, frameBottom, frameLeft, frameBottom)
                    hitRect.inset(-touchSlop, -touchSlop)
                    if (hitRect.contains(x, y)) {
                        touchMode = TOUCH_MODE_LEFT or TOUCH_MODE_DOWN
                    } else {
                        hitRect.set(frameRight, frameBottom, frameRight, frameBottom)
                        hitRect.inset(-touchSlop, -touchSlop)
                        if (hitRect.contains(x, y)) {
                            touchMode = TOUCH_MODE_RIGHT or TOUCH_MODE_DOWN
                        } else {
                            hitRect.set(frameRight, frameTop, frameRight, frameTop)
                            hitRect.inset(-touchSlop, -touchSlop)
                            if (hitRect.contains(x, y)) {
                                touchMode = TOUCH_MODE_RIGHT or TOUCH_MODE_UP
                            }
                        }
                    }
                }

                if (touchMode == TOUCH_MODE_NONE) {
                    hitRect.set(frameLeft, frameTop, frameLeft, frameBottom)
                    // The edge band is widened sideways but shortened by touchSlop at each end, so
                    // it stops where the corner zones begin.
                    hitRect.inset(-touchSlop, touchSlop)
                    if (hitRect.contains(x, y)) {
                        touchMode = TOUCH_MODE_LEFT
                    } else {
                        hitRect.set(frameRight, frameTop, frameRight, frameBottom)
                        hitRect.inset(-touchSlop, touchSlop)
                        if (hitRect.contains(x, y)) {
                            touchMode = touchMode or TOUCH_MODE_RIGHT
                        }
                    }
                }

                if (touchMode == TOUCH_MODE_NONE) {
                    hitRect.set(frameLeft, frameTop, frameRight, frameTop)
                    // Top and bottom bands are likewise shortened at the ends and widened
                    // vertically.
                    hitRect.inset(touchSlop, -touchSlop)
                    if (hitRect.contains(x, y)) {
                        touchMode = touchMode or TOUCH_MODE_UP
                    } else {
                        hitRect.set(frameLeft, frameBottom, frameRight, frameBottom)
                        hitRect.inset(touchSlop, -touchSlop)
                        if (hitRect.contains(x, y)) {
                            touchMode = touchMode or TOUCH_MODE_DOWN
                        }
                    }
                }

                // A down inside the frame but away from its edges drags the whole frame.
                if (touchMode == TOUCH_MODE_NONE) {
                    hitRect.set(frameLeft, frameTop, frameRight, frameBottom)
                    if (hitRect.contains(x, y)) {
                        touchMode = TOUCH_MODE_CENTER
                    }
                }

                // Only a hit claims the event; returning false on ACTION_DOWN means Android
                // delivers no more events of that gesture here.
                if (touchMode > TOUCH_MODE_NONE) {
                    setLastTouch(x, y)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (touchMode > 0) {
                    val dx = x - lastTouchX
                    val dy = y - lastTouchY
                    var setChanged = false
                    if (touchMode == TOUCH_MODE_CENTER) {
                        // Moves only if all four sides stay inside the view; otherwise the step is
                        // dropped, not clamped.
                        if (frameBottom + dy <= viewHeight && frameTop + dy >= 0 && frameLeft + dx >= 0 && frameRight + dx <= viewWidth) {
                            frameBottom += dy
                            frameTop += dy
                            frameLeft += dx
                            frameRight += dx
                            setChanged = true
                        }
                    } else {
                        // Left and right exclude each other, as do up and down, so a corner moves
                        // one horizontal and one vertical side. A moved side must stay inside the
                        // view and more than minFrameSize from the opposite side; e.g. with right
                        // at 600 and minFrameSize 48, left must stay below 552.
                        if (touchMode and TOUCH_MODE_LEFT > 0) {
                            val newX = frameLeft + dx
                            if (newX in 0f..<frameRight - minFrameSize) {
                                frameLeft = newX
                                setChanged = true
                            }
                        } else if (touchMode and TOUCH_MODE_RIGHT > 0) {
                            val newX = frameRight + dx
                            if (newX <= viewWidth && newX > frameLeft + minFrameSize) {
                                frameRight += dx
                                setChanged = true
                            }
                        }

                        if (touchMode and TOUCH_MODE_UP > 0) {
                            val newY = frameTop + dy
                            if (newY in 0f..<(frameBottom - minFrameSize)) {
                                frameTop += dy
                                setChanged = true
                            }
                        } else if (touchMode and TOUCH_MODE_DOWN > 0) {
                            val newY = frameBottom + dy
                            if (newY <= viewHeight && newY > frameTop + minFrameSize) {
                                frameBottom += dy
                                setChanged = true
                            }
                        }
                    }

                    // Advances even when the step was rejected, so blocked movement is lost and
                    // never applied later.
                    setLastTouch(x, y)

                    if (setChanged) {
                        invalidate()
                    }
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (touchMode > 0) {
                    touchMode = 0
                    return true
                }
            }
        }

        return false
    }

    /**
     * KEEP_ASPECT_RATIO shapes the default frame from aspectRatio and hides the edge-midpoint
     * handles; the drag code treats both modes the same.
     */
    enum class FrameMode {
        NORMAL,
        KEEP_ASPECT_RATIO
    }
}
