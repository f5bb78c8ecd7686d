package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * A dashboard field with a small extra text below the value at the left (e.g. the location
 * provider or the time of the fix).
 */
open class CLabelWithBottomLeftTextView(context: Context, attrs: AttributeSet?) : CLabel(context, attrs) {

    private val bottomLeftText: TextView = TextView(context).apply {
        setTextColor(labelTextColor)
        maxLines = 1
    }

    override val bottomLeftIconView: View
        get() = bottomLeftText

    init {
        addView(bottomLeftText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
