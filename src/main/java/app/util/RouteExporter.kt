/*
 * Turns a stored track into a stored route without blocking the main thread. The track and its
 * points are loaded on the IO dispatcher and thinned by PointReducer with tolerance 2.5. When
 * normalize is set, the points are reversed and a different title resource is used. A title,
 * bounding box, settle points and geometry then go into the route repository. The callback runs on
 * the main dispatcher with the new route id, or with -1 when no points remain.
 */
package app.util

import android.content.Context
import app.bulkdownload.RouteRepository
import app.bulkdownload.TrackRepository
import com.miberen.mapapp.ResourceIdBlockE
import geo.BoundingBox
import geo.GeoPoint
import geo.RouteInfo
import geo.RouteResult
import geo.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RouteExporter {

    /**
     * Create a route from the track with the given id and pass the id of the new route to [cb].
     */
    fun exportRoute(ctx: Context, trackId: Long, normalize: Boolean, cb: (Long) -> Unit) {

        val trackRepo = TrackRepository.getDatabase(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            val routeRepo = RouteRepository.getDatabase(ctx)
            val routeId = withContext(Dispatchers.IO) {
                val track = trackRepo.getTrackById(trackId)
                val trackPoints = trackRepo.getTrackPointsForTrack(trackId)
                val pointReducer = PointReducer(PointReducer.Strategy.Default(), TrackPoint(0.0, 0.0))
                val reducedPoints = pointReducer.simplify(2.5f, trackPoints)
                // reverse() reorders reducedPoints in place, so a normalized route runs from the
                // track's last point to its first.
                if (normalize) reducedPoints.reverse()

                val sb = StringBuilder(ctx.getString(if (normalize) ResourceIdBlockE.exportedRouteTitle else AppRes.Strings.defaultRouteTitle))
                track?.name?.let { name ->
                    if (!name.isBlank()) sb.append(" '${name}'")
                }

                val routeInfo = RouteInfo(sb.toString())
                val points = arrayListOf<GeoPoint>()
                for (tp in reducedPoints) {
                    points.add(tp.geoPoint)
                }
                // An empty point list makes this block return null, which the callback receives as
                // -1; this also keeps first(), last() and fromPointList below from seeing an empty
                // list.
                if (points.isEmpty()) return@withContext null
                val bbox = BoundingBox.fromPointList(points)
                // Settle points are the route's two ends; for a one-point route both entries are
                // the same point.
                val settlePoints = listOf(points.first(), points.last())

                routeRepo.insertRoute(RouteResult(routeInfo, bbox, settlePoints, points))
            }

            cb(routeId ?: -1L)
        }
    }

}
