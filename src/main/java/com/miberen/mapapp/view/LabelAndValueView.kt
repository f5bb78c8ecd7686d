package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView
import res.DefaultsRes
import res.DimenRes
import res.StyleableRes

/**
 * A simple view to show a label and its value.
 *
 * @param ctx The context to work in.
 * @param attr The optional [AttributeSet].
 */
class LabelAndValueView(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    /** The padding to use. */
    private var padding = ctx.resources.getDimensionPixelSize(DimenRes.padding)

    /** the view to show the label. */
    private val labelView: TextView

    /** the view to show the value. */
    private val valueView: TextView

    /** The labels text. */
    var labelText: CharSequence
        set(value) {
            labelView.text = value
        }
        get() {
            return labelView.text
        }

    /** The values text. */
    var valueText: CharSequence?
        set(value) {
            valueView.text = value
        }
        get() {
            return valueView.text
        }

    init {

        var labelStyle = DefaultsRes.labelStyle
        var valueStyle = DefaultsRes.valueStyle

        var labelText: CharSequence? = null

        if (attr != null) {
            context.obtainStyledAttributes(attr, StyleableRes.LabelAndValueView, 0, 0).let {
                labelStyle = it.getResourceId(StyleableRes.labelStyle, DefaultsRes.labelStyle)
                valueStyle = it.getResourceId(StyleableRes.valueStyle, DefaultsRes.valueStyle)

                labelText = if (it.hasValue(StyleableRes.labelText)) {
                    it.getText(StyleableRes.labelText)
                } else null

                padding = it.getDimensionPixelSize(StyleableRes.padding, padding)

                it.recycle()
            }
        }

        orientation = VERTICAL
        setPadding(padding, padding, padding, padding)

        labelView = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle)
        addView(labelView)

        valueView = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle)
        addView(valueView)

        labelText?.let {
            labelView.text = it
        }
    }
}
