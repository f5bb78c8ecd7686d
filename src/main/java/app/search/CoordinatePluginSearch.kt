/*
 * Wraps a CoordinateParser plugin as a search provider. Availability follows the plugin's disabled
 * flag. search lets the plugin fill a two-value array and returns one result labelled by the
 * plugin, or null when geocode reports failure.
 */
package app.search

import android.content.Context
import android.location.Location
import geo.BoundingBox
import R.CoordinateParser

class CoordinatePluginSearch(private val coordinatePlugin: CoordinateParser) : SearchProvider {

    override fun isAvailable(): Boolean {
        return !coordinatePlugin.isDisabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): ArrayList<SearchResult>? {
        val coords = DoubleArray(2)
        return if (coordinatePlugin.geocode(searchTerm, coords)) {
            val resultList = ArrayList<SearchResult>()

            resultList.add(SearchResult(coordinatePlugin.getLabel(ctx), searchTerm, coords[0], coords[1]).apply { category = "Coordinate"})
            resultList
        } else {
            null
        }
    }
}
