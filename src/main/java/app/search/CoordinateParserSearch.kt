/*
 * Recognises a search term that is only a decimal latitude and longitude pair and turns it into
 * one coordinate search result. search matches LATLON_PATTERN against the whole term and converts
 * the two captured groups to doubles. A term that does not match gives null rather than an empty
 * list.
 */
package app.search

import android.content.Context
import android.location.Location
import app.util.ErrorLog
import geo.BoundingBox
import java.util.regex.Pattern

/**
 * A [SearchProvider] using a [Pattern] to find lat/lon pairs.
 */
class CoordinateParserSearch : SearchProvider {

    private val enabled = true

    override fun isAvailable(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val matcher = LATLON_PATTERN.matcher(searchTerm)
        return if (matcher.matches() && matcher.groupCount() >= 2) {
            try {
                val sLat = matcher.group(1)
                val sLon = matcher.group(2)

                if (sLat != null && sLon != null) {
                    val lat = sLat.toDouble()
                    val lon = sLon.toDouble()
                    listOf(SearchResult("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", lat, lon).apply { category = "Coordinate"})
                } else {
                    null
                }
            } catch(e: NumberFormatException) {
                ErrorLog.logException(e)
                null
            }
        } else null
    }

    companion object {
        /**
         * Group 1 takes a signed latitude up to 90 and group 2 a signed longitude up to 180. A
         * single space or comma, plus optional whitespace, separates them, so "48.1, 11.5" yields
         * lat 48.1 and lon 11.5.
         */
        private val LATLON_PATTERN =
            Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")

    }
}
