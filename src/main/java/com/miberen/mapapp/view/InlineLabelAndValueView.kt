package com.miberen.mapapp.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import res.ColorRes
import res.DefaultsRes
import res.StyleableRes

/**
 * Inline Label and view, meant to render label and (one liner) value side by side.
 *
 * @param ctx The context to work in.
 * @param attr The optional attributes, set via XML layout.
 */
class InlineLabelAndValueView(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    /** the view to show the label. */
    private val labelView: TextView

    /** the view to show the value. */
    private val valueView: TextView

    private var labelGap = 0f

    private var reversed = false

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

    /** the default color of the valueView */
    private val defaultValueColor: Int

    /** the warning-flag*/
    private var warning: Boolean = false

    /**
     * Shows the value in the warning color or in its default color.
     *
     * @param warn True to show the warning color.
     */
    fun setWarning(warn: Boolean) {
        if (warn) valueView.setTextColor(ContextCompat.getColor(context, ColorRes.warning))
        else valueView.setTextColor(defaultValueColor)
        warning = warn
    }

    init {

        var labelStyle = DefaultsRes.inlineLabelStyle
        var valueStyle = DefaultsRes.inlineValueStyle
        var labelText: CharSequence? = null

        if (attr != null) {
            context.obtainStyledAttributes(attr, StyleableRes.InlineLabelAndValueView, 0, 0).let {
                labelStyle = it.getResourceId(StyleableRes.inlineLabelStyle, labelStyle)
                valueStyle = it.getResourceId(StyleableRes.inlineValueStyle, valueStyle)
                labelText = if (it.hasValue(StyleableRes.inlineLabelText)) {
                    it.getText(StyleableRes.inlineLabelText)
                } else null
                if (it.hasValue(StyleableRes.inlineLabelGap)) {
                    labelGap = it.getDimension(StyleableRes.inlineLabelGap, 0f)
                }

                reversed = it.getBoolean(StyleableRes.reversed, false)

                it.recycle()
            }
        }

        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        labelView = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
        }
        val labelLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = if (reversed) Gravity.END else Gravity.START
            marginEnd = (labelGap / 2).toInt()
        }
        addView(labelView, labelLP)

        valueView = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            gravity = if (reversed) Gravity.START else Gravity.END
            textAlignment = if (reversed) View.TEXT_ALIGNMENT_VIEW_START else View.TEXT_ALIGNMENT_VIEW_END
        }
        val valLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = (labelGap / 2).toInt()
        }
        addView(valueView, valLP)
        valLP.gravity = if (!reversed) Gravity.END else Gravity.START

        if (isInEditMode) {
            labelView.text = "Label"
            valueView.text = "Value"
        }

        labelText?.let {
            labelView.text = it
        }

        defaultValueColor = valueView.currentTextColor
    }

    /**
     * Sets the value text from a string resource.
     *
     * @param resId The string resource id.
     */
    fun setValueText(resId: Int) {
        valueText = context.getText(resId)
    }
}
