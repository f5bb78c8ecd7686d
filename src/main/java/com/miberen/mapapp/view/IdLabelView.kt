package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign
import res.ColorRes
import res.DimenRes
import res.StyleableRes

/**
 * Draws a text label inside a circle, centered in this view.
 *
 * @param ctx The context to work in.
 * @param attrs The optional attributes.
 */
class IdLabelView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /** The label rendered. */
    private var label: TextItem? = null

    /** The text for the label. */
    var text: String? = null
        set(value) {
            field = value
            value?.let {
                createLabel(it)
                postInvalidate()
            }
        }

    /** The center X. */
    private var centerX = 0f

    /** The center Y. */
    private var centerY = 0f

    /** Fill color for the label. */
    private var fillColor = Color.WHITE

    /** The color for labels text. */
    private var defaultColor = Color.WHITE

    /** The size of the labels text. */
    private var labelTextSize = resources.getDimension(DimenRes.labelTextSize)

    /** The padding. */
    private var labelPadding = resources.getDimension(DimenRes.padding)

    init {
        fillColor = ContextCompat.getColor(ctx, ColorRes.labelFill)

        attrs?.let {
            context.obtainStyledAttributes(attrs, StyleableRes.IdLabelView, 0, 0).let { a ->

                if (a.hasValue(StyleableRes.fillColor)) {
                    fillColor = a.getColor(StyleableRes.fillColor, fillColor)
                }

                if (a.hasValue(StyleableRes.defaultColor)) {
                    defaultColor = a.getColor(StyleableRes.defaultColor, defaultColor)
                }

                if (a.hasValue(StyleableRes.labelPadding)) {
                    labelPadding = a.getDimension(StyleableRes.labelPadding, labelPadding)
                }

                if (a.hasValue(StyleableRes.labelTextSize)) {
                    labelTextSize = a.getDimension(StyleableRes.labelTextSize, labelTextSize)
                }

                if (a.hasValue(StyleableRes.text)) {
                    text = a.getString(StyleableRes.text)
                }

                a.recycle()
            }
        }
        text?.let {
            createLabel(it)
        }
    }

    /**
     * Creates the label on default position.
     *
     * @param text The label text.
     */
    private fun createLabel(text: String) {
        label = TextItem(context, text, labelTextSize, defaultColor, fillColor, HAlign.CENTER, VAlign.CENTER, labelPadding).apply {
            setShapeType(Anchor.BubbleShape.Circle)
        }
    }

    override fun onDraw(canvas: Canvas) {
        label?.let {
            it.draw(canvas, centerX, centerY)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        centerX = w / 2f
        centerY = h / 2f
    }
}
