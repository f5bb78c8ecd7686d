package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A dashboard field that shows a progress ring ([CircularValueView]) under its label, with the
 * unit ("%") beside it.
 */
class CCirculaProgressView(context: Context, attrs: AttributeSet?) :
    LabeledValueView(context, attrs, true) {

    init {
        // the label text may be given in the layout as android:text
        attrs?.let {
            val a = context.obtainStyledAttributes(it, intArrayOf(android.R.attr.text))
            a.getText(0)?.let { t -> labelView.text = t }
            a.recycle()
        }
    }

    override fun createValueView(ctx: Context, attrs: AttributeSet?): View = CircularValueView(ctx)

    override fun copyValueFrom(other: View) {
        super.copyValueFrom(other)
        if (other is CCirculaProgressView) {
            (valueView as CircularValueView).currentProgress = (other.valueView as CircularValueView).currentProgress
            valueView.invalidate()
        }
    }
}
