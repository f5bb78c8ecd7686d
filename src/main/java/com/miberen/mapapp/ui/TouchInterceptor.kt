/*
 * Lets rows be dragged to a new place or flung off the list. A down touch in the grabber area is
 * intercepted and the row is copied into a bitmap. The following events come to onTouchEvent,
 * which redraws that copy under the finger until the finger lifts. On lift, the code reports
 * either a removal or a drop. A non-null dragBitmap marks a running drag, and onTouchEvent and
 * dispatchDraw both depend on it, so startDrag must come before any move and stopDrag must end
 * every drag.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import kotlin.math.abs

/**
 * A ListView whose rows can be reordered by dragging them at their right edge (the grabber
 * area) and removed by flinging them sideways. The list reports the moves and removals to its
 * listeners; the adapter's owner changes the data.
 */
class TouchInterceptor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs) {

    /** A row was dragged from position [from] to position [to]. */
    fun interface DropListener {
        fun drop(from: Int, to: Int)
    }

    /** The row at position [which] was flung off the list. */
    fun interface RemoveListener {
        fun remove(which: Int)
    }

    /**
     * Drags start only while at least one of these listeners is set.
     */
    private var dropListener: DropListener? = null
    private var removeListener: RemoveListener? = null

    /**
     * Set only between startDrag and stopDrag.
     */
    private var dragBitmap: Bitmap? = null
    private var dragFrom = AdapterView.INVALID_POSITION
    private var dragY = 0f
    /**
     * This keeps the finger at the same spot in the copied row. For example, with the row top at
     * 200 and the touch at 230 the offset is 30, so a finger at 400 draws the copy with its top at
     * 370.
     */
    private var grabOffsetY = 0f
    private var downX = 0f
    /**
     * An alpha of 180 out of 255 makes the dragged copy translucent, so the rows under it stay
     * visible.
     */
    private val dragPaint = Paint().apply { alpha = 180 }

    fun setDropListener(listener: DropListener?) {
        dropListener = listener
    }

    fun setRemoveListener(listener: RemoveListener?) {
        removeListener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
            val pos = pointToPosition(ev.x.toInt(), ev.y.toInt())
            if (pos != AdapterView.INVALID_POSITION) {
                // getChildAt counts only the visible children. For example, position 12 with
                // firstVisiblePosition 10 is child 2.
                val row = getChildAt(pos - firstVisiblePosition)
                // the grabber area is the right sixth of the row
                if (row != null && ev.x > width * 5f / 6f) {
                    // Returning true sends the rest of this gesture to onTouchEvent.
                    startDrag(row, pos, ev)
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    private fun startDrag(row: View, pos: Int, ev: MotionEvent) {
        // A bitmap cannot be created with a zero size, so no drag state is set for such a row.
        if (row.width <= 0 || row.height <= 0) return
        dragBitmap = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888).also {
            row.draw(Canvas(it))
        }
        dragFrom = pos
        downX = ev.x
        grabOffsetY = ev.y - row.top
        dragY = ev.y
        invalidate()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Without a running drag, the list scrolls and clicks as a normal ListView.
        if (dragBitmap == null) return super.onTouchEvent(ev)
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                dragY = ev.y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // Read before stopDrag, which resets dragFrom.
                val from = dragFrom
                stopDrag()
                // Horizontal travel of more than half the list width means a removal and is
                // checked before any drop. For example, a width of 1080 needs more than 540 px.
                if (removeListener != null && abs(ev.x - downX) > width / 2f) {
                    removeListener?.remove(from)
                } else {
                    // The x is fixed at the center, so only the finger's height picks the target
                    // row.
                    var to = pointToPosition(width / 2, ev.y.toInt())
                    if (to == AdapterView.INVALID_POSITION) {
                        // In a gap or outside the rows, the first visible row whose bottom lies
                        // below the finger is used. If there is none, the last visible position is
                        // used.
                        to = (0 until childCount).firstOrNull { getChildAt(it).bottom > ev.y }
                            ?.let { firstVisiblePosition + it } ?: lastVisiblePosition
                    }
                    if (to != AdapterView.INVALID_POSITION) {
                        dropListener?.drop(from, to)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> stopDrag()
        }
        // Every event is consumed while the copy is shown.
        return true
    }

    private fun stopDrag() {
        // Frees the copy's pixels, and the null stops dispatchDraw from drawing it.
        dragBitmap?.recycle()
        dragBitmap = null
        dragFrom = AdapterView.INVALID_POSITION
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children so that it lies on top, at x 0 because the rows span the list.
        dragBitmap?.let { canvas.drawBitmap(it, 0f, dragY - grabOffsetY, dragPaint) }
    }
}
