package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * A dashboard field whose value may span several lines (e.g. coordinates, counts "done\ntotal").
 */
open class MultilineCLabel(context: Context, attrs: AttributeSet?) : CLabel(context, attrs) {

    init {
        (valueView as AdjustingTextView).apply {
            maxLines = Int.MAX_VALUE
            setSingleLine(false)
        }
    }
}
