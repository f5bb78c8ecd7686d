/*
 * Lists two altitude modes, WGS84 and MSL, each labelled by its name.
 */
package com.miberen.mapapp

import android.content.Context

enum class AltitudeMode {
    WGS84, MSL;

    fun getLabel(ctx: Context): String {
        return when (this) {
            WGS84 -> "WGS84"
            MSL -> "MSL"
        }
    }
}
