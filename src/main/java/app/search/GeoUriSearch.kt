/*
 * Parses a trimmed geo URI into one coordinate result. The regex takes two signed decimal numbers,
 * range checks reject impossible positions, and null comes back for anything that does not match
 * or parse.
 */
package app.search

import android.content.Context
import android.location.Location
import app.util.ErrorLog
import geo.BoundingBox
import java.util.regex.Pattern

/**
 * A [SearchProvider] reading geo URIs ("geo:lat,lon", RFC 5870), e.g. pasted from another app.
 */
class GeoUriSearch : SearchProvider {

    override fun isAvailable(): Boolean {
        return true
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val matcher = GEO_URI_PATTERN.matcher(searchTerm.trim())
        if (!matcher.matches()) return null
        return try {
            val lat = matcher.group(1)!!.toDouble()
            val lon = matcher.group(2)!!.toDouble()
            if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
                null
            } else {
                listOf(SearchResult("Geo URI", searchTerm.trim(), lat, lon).apply { category = "Coordinate" })
            }
        } catch (e: NumberFormatException) {
            ErrorLog.logException(e)
            null
        }
    }

    companion object {
        /**
         * A third number and anything after ; or ? are matched but ignored. Numbers need a leading
         * digit, so geo:-.5,10 gives null, while GEO:1,2 matches because the pattern ignores case.
         */
        private val GEO_URI_PATTERN =
            Pattern.compile("^geo:([-+]?\\d+(?:\\.\\d+)?),([-+]?\\d+(?:\\.\\d+)?)(?:,[-+]?\\d+(?:\\.\\d+)?)?(?:[;?].*)?$", Pattern.CASE_INSENSITIVE)
    }
}
