/*
 * Reads a term of two whole numbers as a bearing and a distance from the device location, and
 * computes the destination point with the Vincenty calculator. The order of the two numbers is
 * unknown, so each number small enough to be a bearing produces its own result. A term can
 * therefore give zero, one or two results. With no location, or a term that does not match, the
 * result is an empty list.
 */
package app.search

import android.content.Context
import android.location.Location
import app.res.ids.ResourceIdSetH
import app.util.DistanceCalculator2
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.UnitFormatter
import geo.BoundingBox
import geo.GeoPoint
import java.util.regex.Pattern

/**
 * A [SearchProvider] using a [Pattern] to parse input for search position values.
 */
class RelativeCoordinateSearch : SearchProvider {

    /**
     * Only unsigned integers separated by spaces match, so neither value is ever negative.
     */
    private val pattern = Pattern.compile("([0-9]+) +([0-9]+)")

    /**
     * Shared output for computeDestination. Each result reads its coordinates right after the
     * call, before the second case overwrites them.
     */
    private val point = GeoPoint()

    private val formatter = DistanceFormatter()

    private val geodesicCalculator = DistanceCalculator2.VincentyDistance()

    private val enabled = true

    override fun isAvailable(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewbounds: BoundingBox, location: Location?): List<SearchResult>? {

        val resultList = ArrayList<SearchResult>()

        location?.also {
            val matcher = pattern.matcher(searchTerm)
            if (matcher.matches() && matcher.groupCount() >= 2) {
                try {
                    val a = matcher.group(1).toDouble()
                    val b = matcher.group(2).toDouble()

                    val sourceName = ctx.getString(ResourceIdSetH.relativePositionSourceName)

                    val lat = location.latitude
                    val lon = location.longitude

                    /*
                    We don't know if entered a/b is entered the way: bearing-distance or distance-bearing.
                    Lets try both cases.
                     */
                    if (isValidLongitude(a)) {
                        // For "90 500", this case takes bearing 90 and distance 500, and the next
                        // check rejects 500 as a bearing, leaving one result. For "45 100", both
                        // checks pass and two results are added.
                        val bearing = a
                        val distance = b
                        val loc = StringBuilder()
                        geodesicCalculator.computeDestination(lat, lon, distance, bearing, point)
                        loc.append(formatResult(ctx, bearing, distance))
                        val searchResult = SearchResult("GEOCALC", sourceName, point.latitude, point.longitude, loc.toString())
                        searchResult.category = "Coordinate"
                        resultList.add(searchResult)
                    }

                    if (isValidLongitude(b)) {
                        val bearing = b
                        val distance = a

                        val loc = StringBuilder()
                        geodesicCalculator.computeDestination(lat, lon, distance, bearing, point)
                        loc.append(formatResult(ctx, bearing, distance))
                        val searchResult = SearchResult("GEOCALC", sourceName, point.latitude, point.longitude, loc.toString())
                        searchResult.category = "Coordinate"
                        resultList.add(searchResult)
                    }

                } catch (e: Exception) {
                    ErrorLog.logException(e)
                }

            }
        }
        return resultList
    }

    private fun isValidLongitude(bearing: Double): Boolean {
        // Accepts any value from -360 through 360, and serves as the test of whether a number can
        // be a bearing.
        return bearing >= -360 && bearing <= 360
    }

    /**
     * Builds text of the form: formatted distance, " / ", compass point, then the formatted angle
     * in brackets.
     */
    private fun formatResult(context: Context, bearing: Double, distance: Double): String {
        val fBearing = bearing.toFloat()
        return StringBuilder().apply {
            append(UnitFormatter.formatDistanceDefault(distance, formatter).format(context))
            append(" / ")
            append(UnitFormatter.toCompassPoint(fBearing))
            append(" (")
            append(UnitFormatter.formatAngle(fBearing, formatter).format(context))
            append(')')
        }.toString()
    }

    companion object
}
