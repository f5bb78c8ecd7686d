/*
 * On the IO dispatcher, loads the waypoints for the ids and pairs them with their bounding box, or
 * gives null.
 */
package app.measure

import app.bulkdownload.WaypointStore
import geo.BoundingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun WaypointStore.loadTracksByIds(
     ids: LongArray
 ) = withContext(Dispatchers.IO) {
    loadWaypoints(ids)?.let { Pair(it, BoundingBox.fromPointList(it)) }
}
