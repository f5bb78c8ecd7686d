package com.miberen.mapapp

import android.content.Context
import android.location.Location
import geo.BoundingBox
import geo.GeoPoint2

/**
 * Formats positions as coordinate text in one coordinate format and reference system (see
 * [CoordFormatter] for the formats). Implementations give [format]; the other members build on it.
 */
interface CoordProvider {

    /** The name of the reference system, shown after the coordinates; null or blank for none. */
    fun getCrsName(ctx: Context): String?

    /** The coordinates of [latitude]/[longitude], the two values separated by [sep]. */
    fun format(latitude: Double, longitude: Double, sep: String = DEFAULT_SEPARATOR): String

    fun formatPoint(gp: GeoPoint2, sep: String = DEFAULT_SEPARATOR): String

    fun formatLocationPoint(location: Location, sep: String = DEFAULT_SEPARATOR): String

    /** The coordinates of [location] followed by the reference system's name. */
    fun formatLocation(ctx: Context, location: Location, sep: String = DEFAULT_SEPARATOR): String

    /** The coordinates of [gp] followed by the reference system's name. */
    fun formatPointWithContext(ctx: Context, gp: GeoPoint2, sep: String = DEFAULT_SEPARATOR): String

    /** The coordinates of [lat]/[lon] followed by the reference system's name. */
    fun formatCoords(ctx: Context, lat: Double, lon: Double, sep: String = DEFAULT_SEPARATOR): String

    /** The ranges of the coordinates within [bbox]. */
    fun formatBounds(bbox: BoundingBox, sep: String = DEFAULT_SEPARATOR): String

    companion object {
        const val DEFAULT_SEPARATOR = ", "

        /** The formatter of the format chosen in the settings (see [CoordFormatter.createFormatter]). */
        fun createFormatter(ctx: Context): CoordProvider = CoordFormatter.createFormatter(ctx)
    }
}
