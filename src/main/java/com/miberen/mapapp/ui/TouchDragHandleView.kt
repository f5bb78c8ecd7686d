/*
 * Draws a handle as two stroked lines meeting at the view's center, over an optional filled
 * background, and lets the user open or close it by tapping or flinging along its axis. Touches
 * pass through a GestureDetector to GestureListener, which calls toggle or a swipe method. Each of
 * these asks canChangeTo whether openable or closable allows the change, then calls animateTo.
 * animateTo runs a 250 ms animation from 1 or -1 down to 0, storing animationProgress and
 * redrawing on every frame. As a result, the lines' meeting point bends out by up to maxOffset and
 * eases back into a straight bar.
 */
package com.miberen.mapapp.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import res.ColorRes
import res.DimenRes
import res.StyleableRes
import app.util.ErrorLog
import java.util.Locale
import kotlin.math.abs

class TouchDragHandleView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    enum class Position {
        Left, Bottom, Right, Top
    }

    interface Callback {}

    private var animating: Boolean = false
    private var currentAnimator: ValueAnimator? = null

    var debugBGColor: Int? = null

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var animationProgress = 0f
    private var maxOffset = 0f
    private var vertical: Boolean = true

    /**
     * Top and Bottom make the gesture axis vertical, Left and Right make it horizontal. The setter
     * reads gestureListener, so any assignment must come after that field's initializer, as the
     * init block below does.
     */
    var position: Position = Position.Left
        set(value) {
            vertical = !(value == Position.Left || value == Position.Right)
            gestureListener.vertical = vertical
            field = value
        }

    var openable: Boolean = true
    var closable: Boolean = true

    private var opened: Boolean = false

    private val idleColor: Int = ContextCompat.getColor(ctx, ColorRes.colorControlNormal)
    private val activeColor: Int = ContextCompat.getColor(ctx, ColorRes.colorAccent)
    private val strokeIdleColor: Int = ContextCompat.getColor(ctx, ColorRes.colorControlHighlight)
    private val strokeActiveColor: Int = ContextCompat.getColor(ctx, ColorRes.colorControlActivated)

    private val strokePaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenRes.ahsd_stroke_width)
        color = strokeIdleColor
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val fillPaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenRes.ahsd_stroke_width)
        color = idleColor
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private var drawBackground: Boolean = true

    private var handleLength: Float = ctx.resources.getDimension(DimenRes.ahsd_handle_length)

    private val gestureListener = GestureListener(vertical)
    private val gestureDetector = GestureDetector(context, gestureListener)

    init {
        val array = context.obtainStyledAttributes(attr, StyleableRes.TouchDragHandleView)

        // A missing attribute defaults to bottom; the text is trimmed and lowercased, and any
        // unrecognized value also becomes Bottom.
        val posATTR = (array.getString(StyleableRes.TouchDragHandleView_tdhv_handle_position)
                ?: "bottom").trim().lowercase(Locale.ROOT)
        position = when (posATTR) {
            "left" -> Position.Left
            "top" -> Position.Top
            "right" -> Position.Right
            else -> Position.Bottom
        }
        openable = array.getBoolean(StyleableRes.TouchDragHandleView_tdhv_handle_openable, true)
        closable = array.getBoolean(StyleableRes.TouchDragHandleView_tdhv_handle_closable, true)
        opened = array.getBoolean(StyleableRes.TouchDragHandleView_tdhv_handle_opened, true)

        drawBackground = array.getBoolean(StyleableRes.TouchDragHandleView_tdhv_handle_draw_background, drawBackground)

        array.recycle()
    }

    private val bgRect = Rect()

    private fun getBGRect(): Rect {
        // A single Rect is reused on every draw instead of allocating a new one; it spans the view
        // inside its padding.
        bgRect.set(paddingStart, paddingTop, (viewWidth - paddingEnd).toInt(), (viewHeight - paddingBottom).toInt())
        return bgRect
    }

    private fun animateTo(open: Boolean) {
        if (animating) currentAnimator?.cancel()
        val startValue = when(position) {
            // For Left and Top, opening starts at 1 and closing at -1; Bottom and Right are
            // mirrored. The value always ends at 0.
            Position.Left, Position.Top -> if (open) 1f else -1f
            Position.Bottom, Position.Right -> if (open) -1f else 1f
        }
        val animator = ValueAnimator.ofFloat(startValue, 0f)
        animator.duration = 250L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animating = false
                fillPaint.color = idleColor
                strokePaint.color = strokeIdleColor
                invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            // The active colors show only while the animation runs; onAnimationEnd restores the
            // idle ones.
            override fun onAnimationStart(animation: Animator) {
                animating = true
                fillPaint.color = activeColor
                strokePaint.color = strokeActiveColor
                invalidate()
            }

        })
        animator.addUpdateListener {
            updateAnimationProgress(it)
        }
        currentAnimator = animator
        animator.start()
    }

    private fun updateAnimationProgress(animation: ValueAnimator) {
        val value = animation.getAnimatedValue() as Float
        animationProgress = value
        invalidate()
    }

    private fun canChangeTo(open: Boolean): Boolean {
        // Allows opening only when openable and closing only when closable, and records the new
        // state itself when the change is allowed.
        val canChange = open && openable || !open && closable
        if (canChange) opened = open
        return canChange
    }

    private fun toggle() {
        // When canChangeTo refuses, opened keeps its value and the animation still plays toward
        // that same state.
        val open = !opened
        if (canChangeTo(open)) {
            opened = open
        }
        ErrorLog.logMessage("onSingleTap(): ${opened}")
        animateTo(opened)
    }

    private fun swipeDown(): Unit {
        // A downward swipe opens every handle except a Bottom one, which it closes; the other
        // swipe methods follow the same pattern for their own direction.
        val open = position != Position.Bottom
        if (!canChangeTo(open)) return
        animateTo(open)
    }

    private fun swipeLeft(): Unit {
        val open = position != Position.Left
        if (!canChangeTo(open)) return
        animateTo(open)
    }

    private fun swipeRight(): Unit {
        val open = position == Position.Left
        if (!canChangeTo(open)) return
        animateTo(open)
    }

    private fun swipeUp() {
        val open = position == Position.Bottom
        if (!canChangeTo(open)) return
        animateTo(open)
    }

    // Not stored; always null.
    var callback: Callback?
        get() = null
        set(value) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        debugBGColor?.let {
            canvas.drawColor(it)
        }

        if (drawBackground) {
            canvas.drawRect(getBGRect(), fillPaint)
        }

        when(position) {
            Position.Left, Position.Right -> {
                // With progress 0 the meeting point lies on the center line, giving a straight bar
                // twice handleLength long. For example, centerX 50, maxOffset 34 and progress 1
                // place it at x 84.
                val toX = centerX + animationProgress * maxOffset
                canvas.drawLine(centerX, centerY - handleLength, toX, centerY, strokePaint)
                canvas.drawLine(toX, centerY, centerX, centerY + handleLength, strokePaint)
            }

            Position.Bottom, Position.Top-> {
                val toY = centerY + animationProgress * maxOffset
                canvas.drawLine(centerX - handleLength, centerY, centerX, toY, strokePaint)
                canvas.drawLine(centerX, toY, centerX + handleLength, centerY, strokePaint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        centerX = viewWidth / 2f
        viewHeight = h.toFloat()
        centerY = viewHeight / 2f

        maxOffset = when(position) {
            // maxOffset is computed only here, from the position in effect at the last size
            // change. For example, width 100 with left and right padding of 8 each gives centerX
            // 50 and maxOffset 34.
            Position.Left, Position.Right -> (centerX - paddingLeft) - paddingRight
            Position.Bottom, Position.Top -> (centerY - paddingTop) - paddingBottom
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener(initialVertical: Boolean) : GestureDetector.SimpleOnGestureListener() {

        var vertical: Boolean = initialVertical
        private val minDistance: Int
        private val minVelocity: Int

        init {
            val density = this@TouchDragHandleView.resources.displayMetrics.density
            // The thresholds scale with screen density; at density 2, a fling must travel more
            // than 8 px at more than 100 px/s.
            minDistance = (4 * density).toInt()
            minVelocity = (50 * density).toInt()
        }

        /**
         * Returning true on the first event is what makes the detector, and so onTouchEvent, claim
         * the gesture and receive its later events.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * Called only once a second tap has been ruled out, so a double tap does not toggle.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            toggle()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Without the initial event no distance can be measured, so the fling is not consumed.
            if (e1 == null) return false

            // swipeSideWise is positive when the finger moved toward smaller coordinates on the
            // active axis (up or left), and swipeUpWise when it moved toward larger ones. For
            // example, a vertical fling from y 300 to y 200 at velocityY -500 gives swipeSideWise
            // 100, which calls swipeUp.
            val swipeSideWise = if (vertical) e1.y - e2.y else e1.x - e2.x
            val swipeUpWise = if (vertical) e2.y - e1.y else e2.x - e1.x
            val velocity = if (vertical) velocityY else velocityX

            if (swipeSideWise > minDistance && abs(velocity) > minVelocity) {
                if (vertical) swipeUp() else swipeLeft()
                return true
            } else if (swipeUpWise > minDistance && abs(velocity) > minVelocity) {
                if (vertical) swipeDown() else swipeRight()
                return true
            }
            return false
        }
    }
}
