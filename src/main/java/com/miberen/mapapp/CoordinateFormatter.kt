/*
 * Turns coordinates from map points, device locations and bounding boxes into display text; every
 * path ends in format(lat, lon, sep), and subclasses only have to supply getCrsName. The variants
 * that take a Context also append the CRS name, while the plain variants and formatBounds do not.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import geo.BoundingBox
import geo.GeoPoint2

abstract class CoordinateFormatter : CoordProvider {

    abstract override fun getCrsName(ctx: Context): String?

    override fun formatPoint(gp: GeoPoint2, sep: String): String {
        return format(gp.latitude, gp.longitude, sep)
    }

    override fun formatLocationPoint(location: Location, sep: String): String {
        return format(location.latitude, location.longitude, sep)
    }

    override fun formatLocation(ctx: Context, location: Location, sep: String): String {
        return formatCoords(ctx, location.latitude, location.longitude, sep)
    }

    override fun formatPointWithContext(ctx: Context, gp: GeoPoint2, sep: String): String {
        return formatCoords(ctx, gp.latitude, gp.longitude, sep)
    }

    override fun formatCoords(ctx: Context, lat: Double, lon: Double, sep: String): String {
        val crsName = getCrsName(ctx)

        val sb = StringBuilder(format(lat, lon, sep))
        // A null or blank CRS name adds nothing; otherwise, with sep ", " and name "UTM", the
        // result ends in ", (UTM)".
        if (!crsName.isNullOrBlank()) {
            sb.append("$sep($crsName)")
        }

        return sb.toString()
    }

    override fun formatBounds(bbox: BoundingBox, sep: String): String {
        val maxLon = bbox.east
        val minLon = bbox.west
        val maxLat = bbox.north
        val minLat = bbox.south

        // Both corners are formatted with ";" so the text can be split: part 0 is taken as the
        // latitude and part 1 as the longitude, and they are paired as ranges, e.g. "10 -
        // 12<sep>20 - 22".
        val t = format(minLat, minLon, ";")
        val smin = t.split(";")
        val t2 = format(maxLat, maxLon, ";")
        val smax = t2.split(";")

        val sb = StringBuilder()
        sb.append(smin[0])
        sb.append(" - ")
        sb.append(smax[0])
        sb.append(sep)
        sb.append(smin[1])
        sb.append(" - ")
        sb.append(smax[1])

        return sb.toString()
    }
}
