/*
 * Parses the whole term as an MGRS reference with MgrsConverter, which writes into a fresh
 * CoordPair, and returns that point as one coordinate result.
 */
package app.search

import android.content.Context
import android.location.Location
import app.util.ErrorLog
import app.util.MgrsConverter
import geo.BoundingBox
import geo.CoordPair

class MgrsSearch : SearchProvider {

    private val enabled = true

    override fun isAvailable(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapiewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val converter = MgrsConverter()
            val gp = CoordPair()
            converter.parse(searchTerm, gp)
            return listOf(SearchResult("MGRS", searchTerm, gp.latitude, gp.longitude).apply { category = "Coordinate" })
        } catch(e: Exception) {
            ErrorLog.logException(e)
        }
        return null
    }
}
