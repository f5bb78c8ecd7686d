package app.util

import geo.CoordPair
import geo.GeoPoint2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Compute area & perimeter of a polygon defined by a list of GeoPoint2 using UTM projection.
 *
 * Notes:
 * - Works best for polygons that fit in one UTM zone. Very large polygons near grid boundaries
 * may have distortion (not handled here).
 * - Input points should be in order (clockwise or counterclockwise) and not self-intersecting.
 */
class PolygonGeometry {

    private val helper = DistanceCalculator2.VincentyDistance()

    /**
     * Project a list of LatLon (GeoPoint2) to UTM easing/northing coordinates.
     */
    private fun projectToUtm(pts: List<GeoPoint2>): ArrayList<CoordPair> {
        val result = ArrayList<CoordPair>()

        val utm = GridCoord()
        val proj = UtmConverter()

        val usedZones = hashMapOf<ZoneKey, Int>()
        var max = Int.MIN_VALUE
        for (pt in pts) {
            proj.fromGeoPoint(pt, utm)
            val zone = ZoneKey(utm.zone, utm.latZone ?: "")
            usedZones[zone] = (usedZones[zone] ?: 0) + 1
            max = max(max, usedZones[zone]!!)
        }

        var chosenZone: ZoneKey? = null
        for (entry in usedZones.entries) {
            if (max == entry.value) {
                chosenZone = entry.key
            }
        }

        ErrorLog.log("most used zone: $chosenZone")
        utm.latZone = chosenZone!!.latZone
        utm.zone = chosenZone.longZone

        for (pt in pts) {
            proj.fromGeoPoint(pt, utm, true)   // override input UTM param with the chosen one.
            result.add(CoordPair(utm.easting, utm.northing))
        }
        return result
    }

    /**
     * True (unsigned) area using the shoelace formula.
     * @return area in square meters (m²)
     */
    fun getArea(points: List<GeoPoint2>): Double {
        if (points.isEmpty())
            return 0.0

        if (points.size < 3)
            return 0.0

        val xy = projectToUtm(points)
        return shoelaceArea(xy)
    }

    /**
     * Perimeter using Vincenty geodesic distances (more accurate for lat/lon).
     * @return perimeter in meters.
     */
    fun getPerimeter(points: List<GeoPoint2>): Double {
        val n = points.size
        if (n == 0)
            return 0.0

        var p = points.first()
        var perimeter = 0.0
        for (i in 1 until n) {
            val next = points[i]
            perimeter += helper.distanceBetween(p, next)
            p = next
        }
        // close the polygon
        perimeter += helper.distanceBetween(points.last(), points.first())
        return perimeter
    }

    fun distanceToSegment(point: GeoPoint2, lineStart: GeoPoint2, lineEnd: GeoPoint2) : Double {
        val res = projectToUtm(listOf(point, lineStart, lineEnd))
        val fromUtm = res[0]
        val aUtm = res[1]
        val bUtm = res[2]

        val vX: Double = bUtm.easting - aUtm.easting
        val vY: Double = bUtm.northing - aUtm.northing

        val t: Double = ((fromUtm.easting - aUtm.easting) * vX + (fromUtm.northing - aUtm.northing) * vY) / (vX * vX + vY * vY)

        val tClamped = if (t.isNaN()) 0.0 else t.coerceIn(0.0, 1.0)
        val temp = CoordPair(aUtm.easting + vX * tClamped, aUtm.northing + tClamped * vY)
        return sqrt((fromUtm.easting - temp.easting) * (fromUtm.easting - temp.easting) + (fromUtm.northing - temp.northing) * (fromUtm.northing - temp.northing))
    }

    fun getMetrics(points: List<GeoPoint2>): Metrics {
        return Metrics(getPerimeter(points), getArea(points))
    }

    /**
     * Shoelace formula: sum(x_i * y_{i+1} - x_{i+1} * y_i) / 2
     * Wraps around from the last point to the first to close the polygon.
     */
    fun shoelaceArea(xy: ArrayList<CoordPair>): Double {
        val n = xy.size
        var sum = 0.0
        for (i in 0 until n) {
            val p1 = xy[i]
            val p2 = if (i < n - 1) xy[i + 1] else xy[0]
            sum += p1.easting * p2.northing - p1.northing * p2.easting
        }
        return abs(sum) / 2.0
    }

    private data class ZoneKey(val longZone: Int, val latZone: String) {
        override fun toString(): String = "UTMZone(longZone=$longZone, latZone=$latZone)"
    }

    class Metrics(val perimeter: Double, val area: Double)
}
