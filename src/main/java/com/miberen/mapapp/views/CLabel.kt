package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * The plain one-line dashboard field: label, value and unit.
 */
open class CLabel(context: Context, attrs: AttributeSet?) : ValueView(context, attrs) {

    constructor(context: Context) : this(context, null)
}
