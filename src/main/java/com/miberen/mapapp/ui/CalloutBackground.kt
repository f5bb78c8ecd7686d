package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import kotlin.math.max
import kotlin.math.min

import res.AppDimenRes

/**
 * Defines a callout background.
 */
abstract class CalloutBackground(context: Context, color: Int, hAlign: HAlign, vAlign: VAlign, textSize: Float) :
    Anchor {

    /**
     * the shape of the callout background.
     */
    @set:JvmName("shapeTypeValue")
    var shapeType: Anchor.BubbleShape = Anchor.BubbleShape.Rect
        set(bgStyle) {
            if (bgStyle == Anchor.BubbleShape.RoundedRect) {
                cornerRadius = maxArrowSize / 2f
            }
            field = bgStyle
        }

    /** Same as setting [shapeType]. */
    fun setShapeType(shape: Anchor.BubbleShape) {
        shapeType = shape
    }

    private val maxArrowSize = context.resources.getDimension(AppDimenRes.arrow_max_size)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        this.color = color
        style = Paint.Style.FILL
    }

    /**
     * Green stroke paint for outlining the callout.
     */
    private val highlightPaint: Paint by lazy { createHighlightPaint(context) }

    /** Bounds of the callout. */
    val bounds = RectF()

    private val cachedPath: Path by lazy { createPath() }

    private val cachedRect: RectF by lazy { createRectF() }

    private val cachedMatrix: Matrix by lazy { createMatrix() }

    private var trackedBounds: RectF? = null

    /**
     * If true, a copy of the bounds follows the translations applied while drawing.
     */
    @set:JvmName("trackBoundsValue")
    var trackBounds: Boolean = false
        set(value) {
            trackedBounds = if (value) RectF() else null
            field = value
        }

    /** Same as setting [trackBounds]. */
    fun setTrackBounds(track: Boolean) {
        trackBounds = track
    }

    open var hAlign: HAlign = hAlign
    @set:JvmName("vAlignValue")
    var vAlign: VAlign = vAlign

    /** Same as setting [vAlign]. */
    fun setVAlign(align: VAlign) {
        vAlign = align
    }

    abstract val isDrawEnabled: Boolean

    /** The text shown in the callout. */
    open var text: String? = null

    open var textSize: Float = textSize
        set(value) {
            field = value
            text?.run { layoutText(this) }
        }

    /**
     * Defines the arrow offset in pixel
     */
    @set:JvmName("offsetValue")
    var offset = 0f

    /** Same as setting [offset]. */
    fun setOffset(value: Float) {
        offset = value
    }

    /** Defines the rounding of the corners if the background is a rounded rect based */
    @set:JvmName("cornerRadiusValue")
    var cornerRadius = 0f

    /** Same as setting [cornerRadius]. */
    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
    }

    protected var arrowBase = 0f

    @set:JvmName("arrowHeightValue")
    protected var arrowHeight = 0f

    /** Sets the length of the callout's arrow. */
    fun setArrowHeight(height: Float) {
        arrowHeight = height
    }

    /**
     * The outline paint of the callout; its style is set to stroke.
     */
    @set:JvmName("outlinePaintValue")
    var outlinePaint: Paint? = null
        set(value) {
            value?.style = Paint.Style.STROKE
            field = value
        }

    /** Same as setting [outlinePaint]. */
    fun setOutlinePaint(paint: Paint?) {
        outlinePaint = paint
    }

    /**
     * Set the label of the callout.
     *
     * @param text
     */
    abstract fun layoutText(text: String)

    fun setAlignment(hAlign: HAlign, vAlign: VAlign) {
        this.hAlign = hAlign
        this.vAlign = vAlign
    }

    /**
     * Perform draw on the given canvas at the given position.
     *
     * @param c
     * @param x
     * @param y
     */
    override fun draw(c: Canvas, x: Float, y: Float, angle: Float) {
        if (!isDrawEnabled) {
            return
        }
        c.save()
        if (trackBounds) {
            trackedBounds?.set(bounds)
        }
        var left = x
        var top = y
        translateCanvas(c, left - bounds.left, top - bounds.top)
        top = when (vAlign) {
            VAlign.BOTTOM -> bounds.top
            VAlign.TOP -> {
                translateCanvas(c, 0f, -bounds.height())
                bounds.bottom
            }
            VAlign.CENTER -> {
                translateCanvas(c, 0f, -arrowBase)
                arrowBase + bounds.top
            }
        }
        left = when (hAlign) {
            HAlign.RIGHT -> bounds.left
            HAlign.LEFT -> {
                translateCanvas(c, -bounds.width(), 0f)
                bounds.right
            }
            HAlign.CENTER -> {
                translateCanvas(c, -arrowHeight, 0f)
                arrowHeight + bounds.left
            }
        }
        c.rotate(angle, left, top)
        when (vAlign) {
            VAlign.BOTTOM -> translateCanvas(c, 0f, offset)
            VAlign.TOP -> translateCanvas(c, 0f, -offset)
            else -> {}
        }
        when (hAlign) {
            HAlign.RIGHT -> translateCanvas(c, offset, 0f)
            HAlign.LEFT -> translateCanvas(c, -offset, 0f)
            else -> {}
        }
        drawShape(c)
        drawContent(c)
        c.restore()
    }

    abstract fun drawContent(canvas: Canvas)

    private fun buildOutlinePath(canvas: Canvas, arrowWidth: Float) {
        val rounded = cornerRadius > 0f
        val path = cachedPath
        path.reset()
        val cX = bounds.centerX()
        val cY = bounds.centerY()
        cachedMatrix.reset()
        cachedMatrix.postRotate(-90f, cX, cY)
        val left = bounds.left
        val right = bounds.right
        val top = bounds.top

        // each edge is added along the top and then rotated into place
        if (!rounded) {
            path.moveTo(left, top)
        } else {
            path.moveTo(cornerRadius + left, top)
        }
        addEdge(path, left, right, top, hAlign == HAlign.CENTER && vAlign == VAlign.BOTTOM, arrowWidth, rounded, cornerRadius)
        path.transform(cachedMatrix)

        var lb = arrowBase
        addEdge(path, cX - lb, lb + cX, cY - arrowHeight, vAlign == VAlign.CENTER && hAlign == HAlign.LEFT, arrowWidth, rounded, cornerRadius)
        path.transform(cachedMatrix)

        lb = arrowHeight
        addEdge(path, cX - lb, lb + cX, bounds.top, hAlign == HAlign.CENTER && vAlign == VAlign.TOP, arrowWidth, rounded, cornerRadius)
        path.transform(cachedMatrix)

        lb = arrowBase
        addEdge(path, cX - lb, lb + cX, cY - arrowHeight, vAlign == VAlign.CENTER && hAlign == HAlign.RIGHT, arrowWidth, rounded, cornerRadius)
        path.transform(cachedMatrix)
        path.close()
    }

    /**
     * Create the paint to use for highlighting this callout.
     *
     * @param context
     * @return
     */
    private fun createHighlightPaint(context: Context): Paint {
        val highlightPaint = Paint()
        highlightPaint.isAntiAlias = true
        highlightPaint.strokeWidth = context.resources.getDimension(AppDimenRes.stroke_width)
        highlightPaint.style = Paint.Style.STROKE
        highlightPaint.color = Color.GREEN
        return highlightPaint
    }

    /**
     * translate canvas.
     *
     * @param c
     * @param x
     * @param y
     */
    private fun translateCanvas(c: Canvas, x: Float, y: Float) {
        c.translate(x, y)
        if (trackBounds) {
            trackedBounds?.offset(x, y)
        }
    }

    /**
     * Add a horizontal edge at the given y, optionally with an arrow in its middle
     * and a rounded corner at its end.
     *
     * @param path
     * @param left
     * @param right
     * @param y
     */
    private fun addEdge(
        path: Path, left: Float, right: Float, y: Float, arrow: Boolean,
        arrowSize: Float, rounded: Boolean, radius: Float
    ) {
        if (!rounded && !arrow) {
            path.lineTo(right, y)
            return
        }
        if (arrow) {
            val hx = left + (right - left) / 2
            path.lineTo(hx - arrowSize, y)
            path.lineTo(hx, y - arrowSize)
            path.lineTo(hx + arrowSize, y)
        }
        if (rounded) {
            path.lineTo(right - radius, y)
            cachedRect.set(right - 2 * radius, y, right, y + 2 * radius)
            path.arcTo(cachedRect, 270f, 90f, false)
            return
        }
        path.lineTo(right, y)
    }

    /**
     * Draw the shape of the bubble
     */
    private fun drawShape(c: Canvas) {
        when (shapeType) {
            Anchor.BubbleShape.Rect -> {
                c.drawRect(bounds, fillPaint)
                outlinePaint?.also { outlinePaint -> c.drawRect(bounds, outlinePaint) }
            }
            Anchor.BubbleShape.RoundedRect -> {
                c.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint)
                outlinePaint?.run { c.drawRoundRect(bounds, cornerRadius, cornerRadius, this) }
            }
            Anchor.BubbleShape.Circle -> {
                val r = max(bounds.height(), bounds.width()) / 2f
                val cX = bounds.centerX()
                val cY = bounds.centerY()
                c.drawCircle(cX, cY, r, fillPaint)
                outlinePaint?.run { c.drawCircle(cX, cY, r, this) }
            }
            Anchor.BubbleShape.RectWithArrow -> {
                var arrowWidth = min(offset, maxArrowSize)
                if (vAlign == VAlign.CENTER) {
                    arrowWidth = min(arrowWidth, bounds.height() / 2f)
                }
                buildOutlinePath(c, arrowWidth)
                c.drawPath(cachedPath, fillPaint)
                outlinePaint?.run { c.drawPath(cachedPath, this) }
            }
            Anchor.BubbleShape.None -> {}
        }
    }

    private fun createRectF(): RectF {
        return RectF()
    }

    private fun createPath(): Path {
        return Path()
    }

    private fun createMatrix(): Matrix {
        return Matrix()
    }
}
