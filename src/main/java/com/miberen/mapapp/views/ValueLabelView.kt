package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity

/**
 * A dashboard field that shows its value centered in the full field width (two columns).
 */
open class ValueLabelView(context: Context, attrs: AttributeSet?) : CLabel(context, attrs) {

    init {
        (valueView as AdjustingTextView).gravity = Gravity.CENTER
    }
}
