package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import app.util.DistanceFormatter

/**
 * A dashboard field showing a text value ([AdjustingTextView]) under its label, with a unit
 * label beside it.
 */
open class ValueView(context: Context, attrs: AttributeSet?) :
    LabeledValueView(context, attrs, true) {

    init {
        // the label text may be given in the layout as android:text
        attrs?.let {
            val a = context.obtainStyledAttributes(it, intArrayOf(android.R.attr.text))
            a.getText(0)?.let { t -> labelView.text = t }
            a.recycle()
        }
    }

    /** Optional view in the bottom-left corner (a text view in [CLabelWithBottomLeftTextView]). */
    open val bottomLeftIconView: View? = null

    /** The shown value text. */
    var value: CharSequence?
        get() = (valueView as AdjustingTextView).text
        @JvmName("setValueText")
        set(v) {
            setValue(v)
        }

    /**
     * Shows [text] as the value; a [DistanceFormatter] shows its number here and its unit
     * (when it has one) in the unit label.
     */
    fun setValue(text: CharSequence?) {
        val tv = valueView as AdjustingTextView
        if (text is DistanceFormatter) {
            tv.text = text.value
            text.unitSymbol?.takeIf { it.isNotEmpty() }?.let { unitView?.text = it }
        } else {
            tv.text = text
        }
    }

    override fun createValueView(ctx: Context, attrs: AttributeSet?): View =
        AdjustingTextView(ctx).apply {
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(valueColor)
        }

    /** Sizes the value text for values of about [length] characters. */
    fun setTypicalValueViewTextLength(length: Int) {
        (valueView as AdjustingTextView).typicalTextLength = length
    }

    override fun copyValueFrom(other: View) {
        super.copyValueFrom(other)
        if (other is ValueView) (valueView as AdjustingTextView).text = other.value
    }
}
