/*
 * Searches stored routes by name or description through RouteRepository's database and turns each
 * match into a SearchResult. Each result is placed at the coordinates of one of the route's
 * points. Query errors are logged, and the results gathered up to that point are returned.
 */
package app.bulkdownload

import android.content.Context
import android.location.Location
import app.res.CommonStrings
import app.search.SearchProvider
import app.search.SearchResult
import app.util.ErrorLog
import geo.BoundingBox

/**
 * To search for routes.
 */
internal class RouteSearch : SearchProvider {

    /**
     * The provider reports itself as available in every state.
     */
    override fun getEnabled(): Boolean {
        return true
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): List<SearchResult> {
        val dbPrv = RouteRepository.getInstance(ctx)

        val db = dbPrv.database

        val result = arrayListOf<SearchResult>()

        // The term is trimmed and lowercased, then wrapped in % in selArgs. So "  Lake " matches
        // any name or description containing "lake", regardless of case.
        val term = searchTerm.trim().lowercase()
        // LIMIT 25 is appended to the WHERE text. With no grouping or ordering given, it ends the
        // generated SQL and caps the search at 25 routes.
        val sel = "lower(name) LIKE ? " +
                "OR " +
                "lower(desc) LIKE ?" +
                " " +
                "LIMIT 25"
        val selArgs = arrayOf("%$term%", "%$term%")

        try {
            db.query(
                "routes",
                arrayOf("_id", "name", "desc"),
                sel, selArgs, null, null, null
            ).use { rc ->
                while (rc.moveToNext()) {
                    val routeId = rc.getLong(rc.getColumnIndexOrThrow("_id"))
                    val routeName = rc.getString(rc.getColumnIndexOrThrow("name"))
                    val routeDesc = rc.getString(rc.getColumnIndexOrThrow("desc"))

                    // Both stay 0.0 when the route has no points.
                    var lat = 0.0
                    var lon = 0.0
                    // No order is given, so the point used is whichever row SQLite returns first,
                    // not necessarily the route's start.
                    db.query(
                        "routepoints",
                        arrayOf("route_id", "lat", "lon"),
                        "route_id" + "=?",
                        arrayOf(routeId.toString()),
                        null, null, null
                    )
                        .use { c ->
                            if (c.moveToFirst()) {
                                lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
                                lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
                            }
                        }
                    val sr =
                        SearchResult(ctx.getString(CommonStrings.route), routeName, lat, lon, routeDesc)
                    sr.setType("Route")
                    // The search result keeps the route's _id as its reference, so a selection can
                    // be traced back to the route.
                    sr.setRefId(3, routeId)

                    result.add(sr)
                }
            }
        } catch (e: Exception) {
            // An error in either query ends the loop; routes already added are still returned.
            ErrorLog.logException(e)
        }

        return result
    }
}
