/*
 * Searches stored tracks: the trimmed, lowercased term is matched as a substring against track
 * name and description, and each matching track becomes a result placed at its first stored point.
 * It runs two queries per match: one for up to 25 tracks, then one for that track's earliest
 * point.
 */
package app.bulkdownload

import android.content.Context
import android.location.Location
import app.search.SearchProvider
import app.search.SearchResult
import app.util.ErrorLog
import geo.BoundingBox

/**
 * Search provider of [SearchManager] that finds stored tracks by name or description; the
 * result lies at the track's first point.
 */
internal class AxisMarker : SearchProvider {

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
        // Example: "  Lake " becomes "lake" and the pattern "%lake%"; a blank term gives "%%",
        // which matches any non-null name or description.
        val term = searchTerm.trim().lowercase()
        try {
            val db = TrackRepository.getOrCreate(ctx).database
            db.query(
                "tracks",
                arrayOf("_id", "name", "desc"),
                "lower(name) LIKE ? OR lower(desc) LIKE ?",
                arrayOf("%$term%", "%$term%"), null, null, null, "25"
            ).use { c ->
                while (c.moveToNext()) {
                    val trackId = c.getLong(c.getColumnIndexOrThrow("_id"))
                    // Ordering by _id ascending with limit 1 yields the point stored first.
                    db.query(
                        "trackpoints", arrayOf("lat", "lon"), "track_id=?",
                        arrayOf(trackId.toString()), null, null, "_id ASC", "1"
                    ).use { p ->
                        if (p.moveToFirst()) {
                            // Tracks with no points never reach this line and are left out.
                            val sr = SearchResult(
                                "Track",
                                c.getString(c.getColumnIndexOrThrow("name")),
                                p.getDouble(p.getColumnIndexOrThrow("lat")),
                                p.getDouble(p.getColumnIndexOrThrow("lon")),
                                c.getString(c.getColumnIndexOrThrow("desc"))
                            )
                            sr.setType("Track")
                            sr.setRefId(2, trackId)
                            result.add(sr)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and the results gathered so far are returned.
            ErrorLog.logException(e)
        }
        return result
    }
}
