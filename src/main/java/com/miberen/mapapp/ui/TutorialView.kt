/*
 * Full-view overlay that steps through a list of hints, dimming everything outside an optional
 * target rectangle and drawing each hint's text in a rounded box, with an optional arrow. start
 * must run before touches are handled; it stores the hints, style and finish listener and copies
 * the style into the paints. onSizeChanged records the view size and screen position, which
 * toScreenX/toScreenY subtract so that targets given in screen coordinates land in local ones.
 * onDraw renders the hint at index, and each touch release advances index until the last hint,
 * where the listener is told the tutorial is finished.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.withSave

import AppRes
import com.miberen.mapapp.ColorRes
import com.miberen.mapapp.DimenRes

/**
 * Custom implementation of a Tutorial
 */
class TutorialView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {

    /**
     * These four are set only in onSizeChanged and are zero until then.
     */
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f

    interface FinishListener {
        fun onFinished()
    }

    /**
     * Null until start; while null, onDraw draws nothing.
     */
    private var hints: ArrayList<Hint>? = null
    /**
     * Set only when a touch advances to a hint, so it is null while the first hint is shown.
     */
    private var activeHint: Hint? = null
    /**
     * Index into hints of the hint onDraw shows; it grows by one per touch release and stops at
     * hints.size - 1.
     */
    private var index: Int = 0
    private var callback: FinishListener? = null
    private var style: Style? = null
    /**
     * Before start, touches get View's default handling instead of driving the tutorial.
     */
    private var started = false

    /**
     * Receives the view's on-screen x and y in onSizeChanged; the toScreen helpers subtract them.
     */
    private val screenOffset = IntArray(2)

    private val textPaint = TextPaint()

    private val boxPaint: Paint = Paint()

    private val overlayPaint: Paint = Paint()

    private val path = Path()

    /**
     * All five are read once in init; highlightPadding and maxTextWidth come as whole pixels from
     * getDimensionPixelSize.
     */
    private val highlightPadding: Int
    private val boxPadding: Float
    private val gap: Float
    private val maxTextWidth: Int
    private val cornerRadius: Float

    /**
     * The style of the tutorial
     */
    abstract class Style(val overlayColor: Int, val boxColor: Int, val textColor: Int, val textSize: Float)

    /**
     * The default style.
     */
    class DefaultStyle(ctx: Context) : Style(
        ContextCompat.getColor(ctx, ColorRes.tutorial_overlay), ContextCompat.getColor(ctx, ColorRes.tutorial_box),
        ContextCompat.getColor(ctx, ColorRes.tutorial_text), ctx.resources.getDimension(DimenRes.tutorial_text_size)
    )

    /**
     * Holds the info for a single hint.
     */
    class Hint private constructor(val text: String, val hasArrow: Boolean, val position: Int, val target: RectF?) :
        Parcelable {

        /**
         * Constructor using screen coordinates.
         */
        constructor(text: String, target: RectF? = null, position: Int = 0) : this(
            text,
            target != null,
            position,
            target
        )

        /**
         * Reads the fields in the same order writeToParcel writes them; a null string becomes
         * empty and any positive int counts as having an arrow.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readInt() > 0,
            parcel.readInt(),
            parcel.readParcelable(Hint::class.java.classLoader)
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(this.text)
            parcel.writeInt(if (hasArrow) 1 else 0)
            parcel.writeInt(this.position)
            parcel.writeParcelable(this.target, 0)
        }

        companion object {

            /**
             * drawHint sends positions 2 and 3 to the above/below layout and every other value,
             * including the default 0, to drawLeftHint, which offsets the box only for this value.
             */
            const val POS_LEFT = 1

            @JvmField
            val CREATOR: Parcelable.Creator<Hint> = object : Parcelable.Creator<Hint> {
                override fun createFromParcel(parcel: Parcel): Hint {
                    return Hint(parcel)
                }

                override fun newArray(size: Int): Array<Hint?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * This method is called when the hint is shown, but after onActivate.
         */
        fun onShow() {

        }

        /**
         * Called when the tutorial is still waiting for user to click to move
         * to next tutorial step.
         */
        fun onActivate() {

        }

        /**
         * Called after the tutorial has finished step.
         */
        fun onDeactivate() {

        }
    }

    /**
     * Called by the user to start this TutorialView.
     */
    fun start(hints: ArrayList<Hint>, config: Style, callback: FinishListener) {
        // Does not reset index or request a redraw, so a repeated call continues from the current
        // hint.
        this.hints = hints
        style = config
        this.callback = callback

        textPaint.textSize = config.textSize
        textPaint.color = config.textColor
        boxPaint.color = config.boxColor
        overlayPaint.color = config.overlayColor

        // From here on onTouchEvent consumes every touch.
        started = true
    }

    private fun drawHint(canvas: Canvas, hint: Hint) {
        if (hint.target != null) {
            /** positions 2 and 3 are placed above or below the target */
            if (hint.position != 3 && hint.position != 2) {
                drawLeftHint(canvas, hint)
            } else {
                drawAboveBelowHint(canvas, hint)
            }
        } else {
            // Hints without a target are centered horizontally a third of the way down. In a 600
            // px wide view the width is 396 (unless capped), and shr 1 halves it, so x = 300 - 198
            // = 102.
            val textWidth = getTextWidth()

            val x = centerX - (textWidth shr 1)
            val y = viewHeight * 0.33f
            drawLabel(canvas, hint.text, x, y, textWidth)
        }
    }

    /**
     * Two thirds of the view width, capped at maxTextWidth; a 1080 px view yields 712 unless the
     * cap is smaller.
     */
    private fun getTextWidth(): Int {
        val tmpTextWidth = (viewWidth * 0.66f).toInt()
        return if (tmpTextWidth > maxTextWidth) maxTextWidth else tmpTextWidth
    }

    /**
     * The box is drawn around (x, y), grown by boxPadding on each side, before the translation
     * moves the layout's top-left to (x, y); withSave undoes that translation.
     */
    private fun drawLabel(canvas: Canvas, text: String, x: Float, y: Float, width: Int) {
        canvas.withSave {
            val layout = StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)

            val box = RectF(x, y, x + layout.width, y + layout.height)
            box.inset(-boxPadding, -boxPadding)
            drawRoundRect(box, cornerRadius, cornerRadius, boxPaint)

            translate(x, y)
            layout.draw(this)
        }
    }

    private fun drawLeftHint(canvas: Canvas, hint: Hint) {
        val width = getTextWidth()
        canvas.save()

        val layout = StaticLayout(hint.text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)

        // Both stay 0 for any position other than POS_LEFT, leaving the box at the view's
        // top-left.
        var x = 0f
        var y = 0f

        /** set the bounding box of the label */
        val box = RectF(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        box.inset(-boxPadding, -boxPadding)

        if (hint.position == Hint.POS_LEFT) {
            // box.width is the layout width plus 2·boxPadding, so the padded box's right edge ends
            // at target.left - boxPadding - gap.
            x = toScreenX(hint.target!!.left - box.width()) - gap
            y = toScreenY(hint.target.centerY() - (box.height() / 2))
            // Adding boxPadding back centers the padded box, and the text in it, on the target's
            // vertical center.
            y += boxPadding
        }

        canvas.translate(x, y)

        /** draw background and the text */
        canvas.drawRoundRect(box, cornerRadius, cornerRadius, boxPaint)
        layout.draw(canvas)
        // Restored before the arrow so the arrow path uses untranslated view coordinates.
        canvas.restore()

        if (hint.hasArrow) {
            path.reset()

            if (hint.position == Hint.POS_LEFT) {
                // Moves x to the box's right edge: the triangle's base lies on that edge,
                // 2·boxPadding tall, and its tip points boxPadding further right at the target's
                // center height.
                x += box.width() - boxPadding
                y = toScreenY(hint.target!!.centerY())
                path.moveTo(x + boxPadding, y)
                path.lineTo(x, y - boxPadding)
                path.lineTo(x, y + boxPadding)
            }

            path.close()
            canvas.drawPath(path, boxPaint)
        }
    }

    private fun drawAboveBelowHint(canvas: Canvas, hint: Hint) {
        val textWidth = getTextWidth()

        canvas.save()

        val layout = StaticLayout(hint.text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)

        val box = RectF(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        box.inset(-boxPadding, -boxPadding)

        // Centers the text on the target's center x, then clamps it so the padded box sits gap
        // pixels inside the left or right edge. For example, a target centered at 50 with a 300 px
        // layout gives x = -100, which snaps to boxPadding + gap.
        var x = hint.target!!.centerX() - (layout.width.toFloat() / 2)

        /** check the x bounds of the view */
        if ((x - boxPadding) <= 0) {
            /** left */
            x = boxPadding + gap
        } else if ((x + layout.width.toFloat() + (2 * boxPadding)) >= (viewWidth - boxPadding)) {
            /** right */
            x = viewWidth - gap - boxPadding - layout.width.toFloat()
        }

        var y: Float
        var gravity = Gravity.BOTTOM

        /** check if there is room below the target, otherwise draw the HUD above it */
        y = hint.target.bottom + gap
        // Below is tried first; if the padded box would reach within boxPadding of the bottom, it
        // goes above, where its bottom edge lands at target.top - gap.
        if (y + layout.height.toFloat() + (2 * boxPadding) >= viewHeight - boxPadding) {
            gravity = Gravity.TOP
            y = hint.target.top - layout.height.toFloat() - boxPadding - gap
            // When neither side fits, the box is pinned near the top and NO_GRAVITY suppresses the
            // arrow.
            if (y <= boxPadding) {
                /** no room above either, place it at the top */
                y = gap
                gravity = Gravity.NO_GRAVITY
            }
        }

        /** Add gap if below the highlight */
        if (gravity == Gravity.BOTTOM) {
            // Combined with the first gap, a box below the target starts at target.bottom + 2·gap
            // - boxPadding.
            y += gap
        }

        canvas.translate(toScreenX(x), toScreenY(y))

        canvas.drawRoundRect(box, cornerRadius, cornerRadius, boxPaint)
        layout.draw(canvas)
        canvas.restore()

        if (hint.hasArrow && gravity != Gravity.NO_GRAVITY) {
            path.reset()

            if (gravity == Gravity.BOTTOM) {
                x = toScreenX(hint.target.centerX())
                // The base sits on the box's top edge, with the tip boxPadding above it at the
                // target's center x.
                y = toScreenY(y) - boxPadding
                path.moveTo(x, y - boxPadding)
                path.lineTo(x - boxPadding, y)
                path.lineTo(x + boxPadding, y)
            } else {
                // The tip sits on the target's top edge and the base on the box's bottom edge, so
                // this arrow spans the whole gap between them.
                path.moveTo(toScreenX(hint.target.centerX()), toScreenY(hint.target.top))
                y = toScreenY(y) + layout.height.toFloat() + boxPadding
                path.lineTo(toScreenX(hint.target.centerX()) - boxPadding, y)
                path.lineTo(toScreenX(hint.target.centerX()) + boxPadding, y)
            }

            path.close()
            canvas.drawPath(path, boxPaint)
        }
    }

    /**
     * Performs the drawing of the HUD itself. It's basically
     * 4 rectangles with a gap in the middle.
     */
    private fun drawOverlay(canvas: Canvas, rect: RectF) {
        val leftEdge = toScreenX(rect.left - highlightPadding)
        val topEdge = toScreenY(rect.top - highlightPadding)
        val rightEdge = leftEdge + rect.width() + (highlightPadding * 2)
        // The clear hole is the target grown by highlightPadding on every side. With the view at
        // the screen origin, target (100,200)-(300,260) and padding 8, the hole is
        // (92,192)-(308,268). The side bars cover only the band between topEdge and bottomEdge, so
        // no area is painted twice.
        val bottomEdge = topEdge + rect.height() + (highlightPadding * 2)

        /** top bar */
        canvas.drawRect(0f, 0f, viewWidth, topEdge, overlayPaint)

        /** bottom bar */
        canvas.drawRect(0f, bottomEdge, viewWidth, viewHeight, overlayPaint)

        /** left bar */
        canvas.drawRect(0f, topEdge, leftEdge, bottomEdge, overlayPaint)

        /** right bar */
        canvas.drawRect(rightEdge, topEdge, viewWidth, bottomEdge, overlayPaint)
    }

    /** transform screen coords to local coords */
    private fun toScreenX(x: Float): Float {
        // Before the first size change the offset is zero, and coordinates pass through unchanged.
        return x - screenOffset[0]
    }

    /** transform screen coords to local coords */
    private fun toScreenY(y: Float): Float {
        return y - screenOffset[1]
    }

    /**
     * A targeted hint dims around its target, while an untargeted one fills the view with the
     * overlay color; the hint box is drawn last, on top of the dimming.
     */
    override fun onDraw(canvas: Canvas) {
        val hint = hints?.get(index)
        if (hint != null) {
            if (hint.target != null) {
                drawOverlay(canvas, hint.target)
            } else {
                style?.let { canvas.drawColor(it.overlayColor) }
            }
            drawHint(canvas, hint)
        }
    }

    /**
     * Get the metrics of the view we are overlaying
     * so that we know what the sides are.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The screen offset is captured only here, when the size changes.
        this.getLocationOnScreen(screenOffset)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
    }

    override fun onTouchEvent(evt: MotionEvent): Boolean {
        /** use the default handling if we are not started */
        if (!started) {
            return super.onTouchEvent(evt)
        }

        // Every event, including ACTION_DOWN, is consumed once started, so the later events of the
        // gesture keep arriving here, and only the release acts.
        when (evt.action) {
            MotionEvent.ACTION_UP -> {
                val hints = hints!!
                val numHints = hints.size
                /** advance the tutorial */
                if (this.index < numHints - 1) {
                    activeHint?.onDeactivate()
                    this.index++
                    val hint = if (this.index < numHints) hints[this.index] else null
                    // postInvalidate only schedules the redraw, so onShow runs before the new hint
                    // is actually drawn, and after the previous hint's onDeactivate and this
                    // hint's onActivate.
                    hint?.onActivate()
                    /** activate next hint */
                    postInvalidate()
                    hint?.onShow()
                    activeHint = hint
                } else {
                    // callback was stored by start, which also set started.
                    callback!!.onFinished()
                }
            }
        }

        /** consume touch events */
        return true
    }

    /**
     * Runs after the property initializers above, so the paints already exist; the padding and
     * size vals are assigned here, once.
     */
    init {
        textPaint.isAntiAlias = true

        boxPaint.strokeWidth = ctx.resources.getDimension(AppRes.DimenRes.stroke_width)
        boxPaint.style = Paint.Style.FILL
        boxPaint.isAntiAlias = true

        overlayPaint.style = Paint.Style.FILL

        val resources = ctx.resources
        highlightPadding = resources.getDimensionPixelSize(DimenRes.tutorial_highlight_padding)
        boxPadding = resources.getDimension(DimenRes.tutorial_box_padding)
        gap = resources.getDimension(DimenRes.tutorial_gap)
        maxTextWidth = resources.getDimensionPixelSize(DimenRes.tutorial_max_text_width)
        cornerRadius = resources.getDimension(DimenRes.tutorial_corner_radius)
    }
}
