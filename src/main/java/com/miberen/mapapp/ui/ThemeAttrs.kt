package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Resolves a color attribute of the context's theme (e.g. android.R.attr.colorAccent) to a color;
 * 0 when the theme does not define it.
 */
fun Context.resolveThemeAttr(attr: Int): Int {
    val tv = TypedValue()
    if (!theme.resolveAttribute(attr, tv, true)) return 0
    return if (tv.resourceId != 0 && tv.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
        ContextCompat.getColor(this, tv.resourceId)
    } else {
        tv.data
    }
}
