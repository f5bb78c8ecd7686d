/*
 * Draws a horizontal progress bar in one of two modes. In determinate mode onDraw fills a
 * rectangle whose width is progress/max of the view width. In indeterminate mode a ValueAnimator
 * repeatedly drives a value from 0 to cycleLength, and drawStripes shifts a row of stripe shapes
 * by that amount to make them appear to move. onSizeChanged caches the size and builds the stripe
 * path, so drawing depends on it having run. Visibility changes, detaching and setIndeterminate
 * start or cancel the animator.
 */
package com.miberen.mapapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.miberen.mapapp.Styleables
import res.DimenRes
import kotlin.math.ceil

class AProgressbar @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) :
    View(ctx, attrs, defStyle) {

    /**
     * Float copies of the view size, set in onSizeChanged and used by the path and both drawing
     * modes.
     */
    private var width = 0f
    private var height = 0f

    private var animatedFraction = 0f
    private var animator: ValueAnimator? = null

    private val paint = Paint()
    private var progressColor = Color.parseColor("#ff3297e9")
    private var backgroundColor = Color.WHITE

    private val cycleLength = 12F
    private val path = Path()

    private val rect = RectF()

    private var stripeWidth = 0f
    private var stripeGap = 0f

    var max: Long = 0
        set(value) {
            field = value
            invalidate()
        }
    var progress: Long = 0
        set(value) {
            field = value
            invalidate()
        }

    private var indeterminate = false
    private var slanted = false

    /**
     * Shift per animator unit: stripe period divided by cycleLength, so the full 0..12 animation
     * moves the stripes by exactly one period and the loop restarts without a visible jump; with
     * width and gap 8 the period is 16 and the step about 1.33.
     */
    private var stepSize = 0f

    init {
        stripeWidth = resources.getDimension(DimenRes.stripeDefault)
        stripeGap = resources.getDimension(DimenRes.stripeDefault)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, Styleables.AProgressbar, 0, 0)

            if (a.hasValue(Styleables.AProgressbarBackgroundColor)) {
                backgroundColor =
                    a.getColor(Styleables.AProgressbarBackgroundColor, backgroundColor)
            }
            if (a.hasValue(Styleables.AProgressbarProgressColor)) {
                progressColor = a.getColor(Styleables.AProgressbarProgressColor, progressColor)
            }
            if (a.hasValue(Styleables.AProgressbarMax)) {
                max = a.getInt(Styleables.AProgressbarMax, 100).toLong()
            }
            if (a.hasValue(Styleables.AProgressbarProgress)) {
                progress = a.getInteger(Styleables.AProgressbarProgress, 0).toLong()
            }
            if (a.hasValue(Styleables.AProgressbarIndeterminate)) {
                indeterminate = a.getBoolean(Styleables.AProgressbarIndeterminate, false)
                // Only creates the animator here; it is started on attach, or by setIndeterminate
                // or setVisibility.
                if (indeterminate) {
                    ensureAnimator()
                }
            }
            if (a.hasValue(Styleables.AProgressbarSlanted)) {
                slanted = a.getBoolean(Styleables.AProgressbarSlanted, true)
            }
            if (a.hasValue(Styleables.AProgressbarStripeWidth)) {
                stripeWidth = a.getDimension(Styleables.AProgressbarStripeWidth, stripeWidth)
            }
            if (a.hasValue(Styleables.AProgressbarStripeGap)) {
                stripeGap = a.getDimension(Styleables.AProgressbarStripeGap, stripeGap)
            }

            a.recycle()
        }

        stepSize = (stripeWidth + stripeGap) / cycleLength

        paint.color = progressColor
        paint.style = Paint.Style.FILL
    }

    private fun buildPath() {
        path.reset()
        if (slanted) {
            // Slanted stripe is a parallelogram whose top edge runs from stripeWidth to 2 *
            // stripeWidth and whose bottom edge runs from 0 to stripeWidth.
            path.moveTo(stripeWidth, 0f)
            path.lineTo(2 * stripeWidth, 0f)
            path.lineTo(stripeWidth, height)
            path.lineTo(0f, height)
        } else {
            path.moveTo(0f, 0f)
            path.lineTo(stripeWidth, 0f)
            path.lineTo(stripeWidth, height)
            path.lineTo(0f, height)
        }
        path.close()
    }

    private fun ensureAnimator() {
        if (null == animator) {
            val progressbar = this
            // Runs from 0 to cycleLength every 300 ms with a linear interpolator and repeats
            // forever until cancelled.
            animator = ValueAnimator.ofFloat(0F, cycleLength).apply {
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                duration = 300
                addUpdateListener { animation ->
                    onAnimationUpdate(progressbar, animation)
                }
            }
        }
    }

    private fun onAnimationUpdate(progressbar: AProgressbar, animation: ValueAnimator) {
        // Stores the raw animated value, in the range 0 to cycleLength, and requests a redraw that
        // uses it.
        progressbar.animatedFraction = animation.animatedValue as Float
        progressbar.invalidate()
    }

    private fun drawStripes(canvas: Canvas) {
        canvas.drawColor(backgroundColor)
        val saveCount = canvas.save()
        try {
            val step1 = stripeWidth + stripeGap
            // Draws iterations + 1 stripes starting one period left of the origin, so the left
            // edge stays covered while the row slides right; width 100 with period 16 gives
            // ceil(6.25) = 7 and 8 stripes.
            val iterations = ceil((width / step1)).toInt()

            canvas.translate(stepSize * animatedFraction, 0F)
            canvas.translate(-(stripeWidth + stripeGap), 0F)

            for (i in -1 until iterations) {
                canvas.drawPath(path, paint)
                canvas.translate(stripeWidth + stripeGap, 0F)
            }
        } finally {
            // Undoes all translations so later drawing on the canvas is not shifted.
            canvas.restoreToCount(saveCount)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (indeterminate && visibility == VISIBLE) {
            animator?.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        if (!indeterminate) {
            canvas.drawColor(backgroundColor)
            val right = progress.toFloat() / max.toFloat() * width
            rect.set(0F, 0F, right, height)
            canvas.drawRect(rect, paint)
        } else {
            drawStripes(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()

        buildPath()
    }

    /**
     * Does not call super, so only the color painted in onDraw changes, and no redraw is requested
     * here.
     */
    override fun setBackgroundColor(bgColor: Int) {
        backgroundColor = bgColor
    }

    /**
     * The animator starts only while the view is VISIBLE; otherwise setVisibility starts it later.
     */
    fun setIndeterminate(value: Boolean) {
        if (value) {
            ensureAnimator()
            if (visibility == VISIBLE) {
                animator?.start()
            }
        } else {
            animator?.cancel()
        }
        indeterminate = value
        invalidate()
    }

    fun setProgressbarColor(color: Int) {
        progressColor = color
        paint.color = color
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (View.INVISIBLE == visibility || View.GONE == visibility) {
            animator?.cancel()
        } else if (View.VISIBLE == visibility) {
            if (indeterminate) {
                animator?.start()
            }
        }
    }
}
