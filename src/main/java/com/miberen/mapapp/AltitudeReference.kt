package com.miberen.mapapp

import android.content.Context

/**
 * Reference of altitudes: the WGS84 ellipsoid or mean sea level (MSL, geoid).
 */
enum class AltitudeReference(private val label: String) {
    WGS84("WGS84"),
    MSL("MSL");

    /** Short name of the reference for display. */
    fun getLabel(ctx: Context): String = label
}
