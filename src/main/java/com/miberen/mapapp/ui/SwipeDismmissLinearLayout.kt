/*
 * Lets a child of this layout be dragged horizontally and, on release, slides it either out by the
 * layout's full width or back to its start. Touch events go from onInterceptTouchEvent and
 * onTouchEvent into a ViewDragHelper created in onFinishInflate. The helper calls DragCallback to
 * capture, clamp and report positions, while onSizeChanged supplies the width and computeScroll
 * drives the settle animation. The side is fixed to Right.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import app.util.ErrorLog

/**
 * A linear layout that is swipeable to dismiss.
 */
class SwipeDismmissLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    enum class DismissSide {
        Right,
        Left
    }

    inner class DragCallback : ViewDragHelper.Callback() {

        /**
         * Returns true for every child, so whichever child is touched becomes the dragged view.
         */
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            val idTag = child.getTag()
            ErrorLog.logMessage("tryCaptureView: $child -> $idTag")
            return true
        }

        override fun getViewHorizontalDragRange(child: View): Int {
            return dismissWidth
        }

        /**
         * Both sides clamp left to at least 0, so the child can't pass its start; for example,
         * left -30 becomes 0.
         */
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            val minLeft: Int
            when (side) {
                DismissSide.Left -> {
                    minLeft = Math.max(0, left)
                }

                DismissSide.Right -> {
                    minLeft = Math.max(0, left)
                }
            }
            return minLeft
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            ErrorLog.logMessage("onViewPositionChanged#left: $left")
            when (side) {
                DismissSide.Right -> {
                    // offset mirrors the child's current left edge, and onViewReleased compares it
                    // with half the width.
                    offset = left
                    if (offset == dismissWidth) {
                        dismissListener
                    }
                }
                DismissSide.Left -> Unit

            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val settleDestX: Int
            // Settles at dismissWidth after a rightward fling faster than flingThreshold. Without
            // a fast leftward fling, it also settles there when offset is at least half the width;
            // otherwise it returns to 0. With width 400: offset 250 and xvel 0 give 400, offset
            // 100 and xvel 900 give 400, and offset 300 and xvel -900 give 0.
            if (xvel > flingThreshold || !(xvel < -flingThreshold) && (offset > dismissWidth/2f || !(offset < dismissWidth/2f))) settleDestX = dismissWidth else settleDestX = 0
            ErrorLog.logMessage("  settleDestX: $settleDestX")
            if (dragHelper?.settleCapturedViewAt(settleDestX, 0) == true) {
                ViewCompat.postInvalidateOnAnimation(this@SwipeDismmissLinearLayout)
            }
        }
    }

    // Not stored; always null.
    var dismissListener: DismissListener?
        get() = null
        set(value) {}

    private var offset: Int = 0
    private var dragHelper: ViewDragHelper? = null
    private var dismissWidth: Int = 0
    private var initialLeft: Int = 0
    private val flingThreshold = 800.0

    private val screenLocation = IntArray(2)

    private val side: DismissSide = DismissSide.Right

    override fun computeScroll() {
        // The helper moves the child one step per frame, and this keeps requesting frames until
        // settling reports it is done.
        if (dragHelper != null && dragHelper!!.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onFinishInflate() {
        dragHelper = ViewDragHelper.create(this, 1.0f, DragCallback())
        super.onFinishInflate()
        initialLeft = getLeft()
    }


    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return dragHelper?.shouldInterceptTouchEvent(event) == true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        getLocationOnScreen(screenLocation)
        when(side) {
            DismissSide.Right, DismissSide.Left -> {
                // The dismiss distance is the layout's own width, so a child is fully out once its
                // left edge reaches w.
                dismissWidth = w
                super.onSizeChanged(w, h, oldw, oldh)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper?.processTouchEvent(event)
        // Always returns true so that the layout keeps receiving the move and up events the helper
        // needs to track a drag.
        return true
    }


    interface DismissListener
}
