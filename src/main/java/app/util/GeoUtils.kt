/*
 * Map geometry helpers, all in the companion object except the segment-versus-box test. They cover
 * bounding-box outcodes, path and polyline lengths, zoom-level fitting, angle wrapping and
 * US-locale number formatting. Every distance and length call goes through the one shared
 * distanceCalculator, so replacing it changes them all. Many public functions are alternative
 * names that forward unchanged to pathLength, pathLengthFrom, findZoomLevel or the formatters.
 * lineIntersectsBox is an instance method and feeds its points through outcodeOf and
 * computeOutcode on each clipping step.
 */
package app.util

import com.miberen.mapapp.AngleMath
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

class GeoUtils {

  //region Geometry
  companion object Geometry {
    // Cohen-Sutherland outcode: 8 = north, 4 = south, 2 = east, 1 = west of the box
    fun computeOutcode(lon: Double, lat: Double, bbox: BoundingBox): Int {
      // Returns 0 whenever bbox.contains accepts the point. Otherwise latitude sets at most one of
      // 8 or 4, and longitude ORs in at most one of 2 or 1. A point north-east of the box gets 8
      // or 2 = 10. Arguments come longitude first, unlike contains.
      var result = 0
      val inside = bbox.contains(lat, lon)
      if (!inside) {
        if (lat > bbox.north) result = 8
        else if (lat < bbox.south) result = 4
        if (lon > bbox.east) result = result or 2
        else if (lon < bbox.west) result = result or 1
      }
      return result
    }

    /**
     * Swaps the GeoPoint2 fields into computeOutcode's longitude-first order.
     */
    fun outcodeOf(p: GeoPoint2, bbox: BoundingBox): Int = computeOutcode(p.longitude, p.latitude, bbox)

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        distanceCalculator.computeDistance(lat1, lon1, lat2, lon2)

    fun distanceBetween(gp0: GeoPoint2, gp1: GeoPoint2): Double =
        distanceMeters(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)

    /**
     * All three formatters use Locale.US symbols, so the decimal separator is a dot on every
     * device. roundedFormat keeps at most one fraction digit (12.34 gives 12.3), preciseFormat
     * keeps at most nine, and neither pattern adds grouping separators.
     */
    fun formatRounded(d: Double): String = roundedFormat.format(d)
    fun formatPrecise(d: Double): String = preciseFormat.format(d)
    fun formatRoundedDistance(d: Double): String = roundedFormat.format(d)

    /**
     * Sums consecutive segment lengths from index i to the last point. A null list, fewer than two
     * points, or i at or past the end gives 0. i = size - 1 also gives 0, since the loop body
     * never runs. i must not be negative, because list[i] is read first.
     */
    fun pathLengthFrom(list: ArrayList<GeoPoint>?, i: Int): Double {
      if (list == null || list.size < 2) return 0.0
      val size = list.size
      if (i >= size) return 0.0
      var sum = 0.0
      var prev = list[i]
      for (j in (i + 1) until size) {
        val curr = list[j]
        sum += distanceCalculator.distanceBetween(prev, curr)
        prev = curr
      }
      return sum
    }

    /**
     * The same sum from index 0 for any List, and 0 for null or fewer than two points. Three
     * points A, B, C give dist(A, B) + dist(B, C).
     */
    fun pathLength(list: List<GeoPoint2>?): Double {
      var total = 0.0
      if (list != null && list.size >= 2) {
        var prev = list[0]
        for (j in 1 until list.size) {
          val curr = list[j]
          total += distanceCalculator.distanceBetween(prev, curr)
          prev = curr
        }
      }
      return total
    }


    /**
     * Vararg form of the same sum: 0 for fewer than two points, else the total of consecutive
     * distances.
     */
    fun polylineLength(vararg gPoints: GeoPoint): Double {
      var sum = 0.0
      val size = gPoints.size
      if (size < 2) return 0.0
      var previous = gPoints[0]
      var i = 1
      while (i < size) {
        val element = gPoints[i]
        sum += distanceCalculator.distanceBetween(previous, element)
        previous = gPoints[i]
        i++
      }
      return sum
    }

    fun findZoomLevel(
      bbox: BoundingBox,
      screenWidth: Int,
      screenHeight: Int,
      scale: Float = 1f,
      maxZoom: Int = 19,
      tileSize: Int = 256
    ): Int {
      // Tries zooms from maxZoom down to 1 and returns the first where meters per pixel times the
      // screen size exceeds both box dimensions. That is the most zoomed-in level at which the box
      // fits. It returns -1 if even zoom 1 is too small, and zoom 0 is never tried.
      // findZoomLevelBetween lifts that -1 to minZoom and always uses the 256 tileSize default.
      val widthMeters = bbox.maxWidth
      val heightMeters = bbox.maxHeight
      val lat = bbox.getCenter().latitude
      for (zoom in maxZoom downTo 1) {
        val res = groundResolutionAt(lat, zoom, scale, tileSize.toLong())
        if (screenWidth * res > widthMeters && screenHeight * res > heightMeters) return zoom
      }
      return -1
    }

    /** [findZoomLevel] limited to the zoom range [minZoom]..[maxZoom] of a map layer. */
    fun findZoomLevelBetween(
      bbox: BoundingBox, screenWidth: Int, screenHeight: Int, scale: Float, minZoom: Int, maxZoom: Int
    ): Int = findZoomLevel(bbox, screenWidth, screenHeight, scale, maxZoom).coerceAtLeast(minZoom)

    /**
     * Meters per pixel at latitude lat: cos(lat) times the circumference, divided by the world
     * width in pixels (tileSize shifted left by zoom, times scale). Example: lat 0, zoom 1,
     * tileSize 256 and scale 1 give 4.0075e7 / 512 ≈ 78,271 m. The shift is on a Long, so shifting
     * 256 by 23 or more does not overflow Int.
     */
    private fun groundResolutionAt(lat: Double, zoom: Int, scale: Float, tileSize: Long): Double {
      val latRad = lat * (PI / 180.0)
      // Earth's equatorial circumference in meters
      return cos(latRad) * 4.007501668557849E7 / ((tileSize shl zoom) * scale)
    }

    /**
     * Only pairs that AngleMath.differentSigns accepts go further. The result is true when going
     * around through ±180 is shorter than the direct span. Example: 170 and -170 give a direct
     * span of 340 against a wrapped span of 20, so true. 10 and -10 give 20 against 340, so false.
     */
    fun crossesDateline(p0: GeoPoint2, p1: GeoPoint2): Boolean {
      val lon0 = p0.longitude
      val lon1 = p1.longitude
      if (!AngleMath.differentSigns(lon0, lon1)) return false
      val directCross = abs(lon0 - lon1)
      val wrappedCross = abs((min(lon0, lon1) + 360) - max(lon0, lon1))
      return wrappedCross < directCross
    }

    fun normalizeDegrees(degrees: Float): Float = AngleMath.wrapFloat(degrees, 360)

    fun normalizeDegreesInt(degrees: Int): Int = AngleMath.wrapInt(degrees, 360)

    fun wrapLatitude(lat: Double): Double = wrapValue(lat, -90.0, 90.0)

    fun wrapLongitude(lon: Double): Double = wrapValue(lon, -180.0, 180.0)

    /**
     * Values inside min..max come back unchanged. Outside it, a whole number of ranges is added or
     * subtracted, counted as (round(|value|) + max) / range truncated. Example: wrapLongitude(190)
     * gets (190 + 180) / 360 → 1 and returns -170. wrapLongitude(-190) returns 170, and
     * wrapLatitude(100) returns -80.
     */
    fun wrapValue(value: Double, min: Double, max: Double): Double {
      val range = max - min
      return when {
        value < min -> value + ((round(abs(value)) + max) / range).toInt() * range
        value > max -> value - ((round(abs(value)) + max) / range).toInt() * range
        else -> value
      }
    }

    /** This companion, for callers that write `GeoUtils.geometry.x()`. */
    val geometry: Geometry
      get() = this

    /** Length in meters of the path through [list] (0 for null or fewer than two points). */
    fun totalLength(list: List<GeoPoint2>?): Double = pathLength(list)

    /**
     * length, computeLength, calcTotalDistance, calculateRouteLength and routeLength, like
     * totalLength, forward unchanged to pathLength.
     */
    fun length(list: List<GeoPoint2>?): Double = pathLength(list)

    fun computeLength(list: List<GeoPoint2>?): Double = pathLength(list)

    fun calcTotalDistance(list: List<GeoPoint2>?): Double = pathLength(list)

    fun calculateRouteLength(list: List<GeoPoint2>?): Double = pathLength(list)

    fun routeLength(list: List<GeoPoint2>?): Double = pathLength(list)

    /** Length in meters of the path from index [i] to the end. */
    fun routeLengthFrom(list: ArrayList<GeoPoint>?, i: Int): Double = pathLengthFrom(list, i)

    /** Highest zoom level (at most [maxZoom]) at which [bbox] fits into the given pixel size; -1 if none. */
    fun getZoomLevelToFit(
      bbox: BoundingBox, width: Int, height: Int, scale: Float = 1f, maxZoom: Int = 19, tileSize: Int = 256
    ): Int = findZoomLevel(bbox, width, height, scale, maxZoom, tileSize)

    /**
     * getBestZoomLevel, getFittingZoomLevel, calcZoomLevelForBbox and zoomForBounds forward
     * unchanged to findZoomLevel with the same defaults, including -1 when nothing fits.
     */
    fun getBestZoomLevel(
      bbox: BoundingBox, width: Int, height: Int, scale: Float = 1f, maxZoom: Int = 19, tileSize: Int = 256
    ): Int = findZoomLevel(bbox, width, height, scale, maxZoom, tileSize)

    fun getFittingZoomLevel(
      bbox: BoundingBox, width: Int, height: Int, scale: Float = 1f, maxZoom: Int = 19, tileSize: Int = 256
    ): Int = findZoomLevel(bbox, width, height, scale, maxZoom, tileSize)

    fun calcZoomLevelForBbox(
      bbox: BoundingBox, width: Int, height: Int, scale: Float = 1f, maxZoom: Int = 19, tileSize: Int = 256
    ): Int = findZoomLevel(bbox, width, height, scale, maxZoom, tileSize)

    fun zoomForBounds(
      bbox: BoundingBox, width: Int, height: Int, scale: Float = 1f, maxZoom: Int = 19, tileSize: Int = 256
    ): Int = findZoomLevel(bbox, width, height, scale, maxZoom, tileSize)

    /** A latitude or longitude with full precision, for export. */
    fun formatCoordinate(d: Double): String = formatPrecise(d)

    /** An altitude in meters rounded to one decimal, for export. */
    fun formatAltitude(alt: Float): String = formatRounded(alt.toDouble())

    /**
     * Float overload; widening to Double can expose binary digits, e.g. 0.1f becomes
     * 0.10000000149, which still rounds to 0.1 at one decimal.
     */
    fun formatRounded(alt: Float): String = formatRounded(alt.toDouble())

    /** Label of a graticule line: degrees with the decimals needed and a degree sign. */
    fun formatLabel(degrees: Double): String = labelFormat.format(degrees) + "\u00B0"

    /** The number shown for [degrees] on a compass scale. */
    fun displayAngle(degrees: Int): Int = normalizeDegreesInt(degrees)

    /** A bearing as a course 0 until 360 degrees. */
    fun toCourse(bearing: Float): Float = normalizeDegrees(bearing)

    /**
     * Up to six fraction digits, with no decimal point for whole values: 12.5 gives 12.5 and 12.0
     * gives 12 before the degree sign is appended.
     */
    private val labelFormat = DecimalFormat("#0.######", DecimalFormatSymbols(Locale.US))

    /**
     * Single shared instance behind distanceMeters, distanceBetween, pathLengthFrom, pathLength
     * and polylineLength.
     */
    private val distanceCalculator = DistanceCalculator()

    private val haversineLazy: Lazy<DistanceCalculator2.HaversineDistance> = lazy { createHaversineCalculator() }

    private fun createHaversineCalculator(): DistanceCalculator2.HaversineDistance = DistanceCalculator2.HaversineDistance()

    /**
     * Declared after the functions that use them, but companion properties are initialized when
     * the companion loads, before any of its functions can run.
     */
    private val preciseFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))
    private val roundedFormat = DecimalFormat("#####.#", DecimalFormatSymbols(Locale.US))
  }
  //endregion

  /** True if the segment [p1]-[p2] touches [bbox] (see [lineIntersectsBox]). */
  fun isSegmentVisible(p1: GeoPoint2, p2: GeoPoint2, bbox: BoundingBox): Boolean = lineIntersectsBox(p1, p2, bbox)

  // Cohen-Sutherland clipping; gives up after three clipping steps and reports an intersection
  fun lineIntersectsBox(lineStart: GeoPoint2, lineEnd: GeoPoint2, bbox: BoundingBox): Boolean {
    var p0OutCode = Geometry.outcodeOf(lineStart, bbox)
    var p1OutCode = Geometry.outcodeOf(lineEnd, bbox)

    val north = bbox.north
    val south = bbox.south
    val east = bbox.east
    val west = bbox.west
    var retryCount = 0

    while (true) {
      // Both outcodes 0 means both ends count as inside, so the result is true. A shared bit means
      // both ends lie beyond the same edge, so the result is false; for example, 8 (north) and 10
      // (north-east) share 8.
      if (p0OutCode or p1OutCode == 0) return true
      if (p0OutCode and p1OutCode != 0) return false

      // The end to clip is lineStart whenever its outcode is nonzero, else lineEnd. The edge comes
      // from the first set bit checked in the order north, south, east, west.
      val code = if (p0OutCode > 0) p0OutCode else p1OutCode

      // Interpolation always uses the original endpoints; only the chosen end's outcode is
      // replaced by that of the edge point, never its coordinates.
      val x0 = lineStart.longitude
      val x1 = lineEnd.longitude
      val y0 = lineStart.latitude
      val y1 = lineEnd.latitude

      val x: Double
      val y: Double

      when {
        code and 8 > 0 -> {
          x = x0 + (x1 - x0) * (north - y0) / (y1 - y0)
          y = north
        }
        code and 4 > 0 -> {
          x = x0 + (x1 - x0) * (south - y0) / (y1 - y0)
          y = south
        }
        code and 2 > 0 -> {
          x = east
          y = y0 + (y1 - y0) * (x - x0) / (x1 - x0)
        }
        else -> {
          x = west
          y = y0 + (y1 - y0) * (x - x0) / (x1 - x0)
        }
      }

      // If both outcodes were equal, this branch would always pick lineStart, but equal nonzero
      // codes have already returned false above.
      if (code == p0OutCode) {
        p0OutCode = Geometry.computeOutcode(x, y, bbox)
      } else {
        p1OutCode = Geometry.computeOutcode(x, y, bbox)
      }

      if (retryCount >= 2) return true
      retryCount++
    }
  }
}
