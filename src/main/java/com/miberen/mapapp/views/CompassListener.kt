package com.miberen.mapapp.views

import android.content.Context
import android.view.View
import com.miberen.mapapp.ui.MarkerLabel

/**
 * A value view shown in a labeled value panel (compass scale, elevation profile): it can take
 * over the data of another view of its kind and may show cursor markers.
 */
interface CompassListener {

    /** Takes over the shown data of [other] when it is a view of the same kind; others are ignored. */
    fun copyDataFrom(other: View) {}

    /** Adds a cursor marker at the given chart position; views without cursors return null. */
    fun addCursor(ctx: Context, x: Float, y: Float): MarkerLabel? = null
}
