/*
 * Searches stored waypoints: the trimmed, lowercased term is matched as a substring of name or
 * description, and up to 25 rows become results. Position comes from the same row, so one query
 * suffices.
 */
package app.bulkdownload

import android.content.Context
import android.location.Location
import app.search.SearchProvider
import app.search.SearchResult
import app.util.ErrorLog
import geo.BoundingBox

/**
 * Search provider of [SearchManager] that finds stored waypoints by name or description.
 */
internal class BaseChartView : SearchProvider {

    override fun isAvailable(): Boolean {
        return true
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): List<SearchResult> {
        val result = arrayListOf<SearchResult>()
        // As with track search, "  Hut " gives "%hut%", and a blank term matches every waypoint
        // with a non-null name or description, up to the limit.
        val term = searchTerm.trim().lowercase()
        try {
            WaypointStore.getOrCreate(ctx).database.query(
                "waypoints",
                arrayOf("_id", "name", "desc", "lat", "lon"),
                "lower(name) LIKE ? OR lower(desc) LIKE ?",
                arrayOf("%$term%", "%$term%"), null, null, null, "25"
            ).use { c ->
                while (c.moveToNext()) {
                    val sr = SearchResult(
                        "Waypoint",
                        c.getString(c.getColumnIndexOrThrow("name")),
                        c.getDouble(c.getColumnIndexOrThrow("lat")),
                        c.getDouble(c.getColumnIndexOrThrow("lon")),
                        c.getString(c.getColumnIndexOrThrow("desc"))
                    )
                    sr.setType("Waypoint")
                    sr.setRefId(1, c.getLong(c.getColumnIndexOrThrow("_id")))
                    result.add(sr)
                }
            }
        } catch (e: Exception) {
            // Errors are logged, not thrown; the caller gets whatever was collected before the
            // failure, possibly an empty list.
            ErrorLog.logException(e)
        }
        return result
    }
}
