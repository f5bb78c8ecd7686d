/*
 * Builds a Waypoint from the coordinate, stamped with the current time, applies the activity's
 * height and folder settings, and inserts it through WaypointStore before returning it.
 */
package com.miberen.mapapp

import app.bulkdownload.WaypointStore
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope

internal class SaveWaypointCoroutine(
    private val label: String,
    private val coordinate: AddWaypointFromCoordinatesActivity.Coordinate,
    private val activity: AddWaypointFromCoordinatesActivity,
    private val name: String?
) : suspend (CoroutineScope) -> Waypoint {

    override suspend fun invoke(scope: CoroutineScope): Waypoint {
        val wp = Waypoint(label, coordinate.latitude, coordinate.longitude, System.currentTimeMillis())
        // A null or blank name leaves the description unset.
        if (null != name && !name.isBlank()) {
            wp.setDescription(name)
        }
        if (activity.heightKnown) {
            wp.setAltitude(activity.heightMeters)
        }
        // A folderId of -1 leaves parentId unset.
        if (activity.folderId != -1L) {
            wp.parentId = activity.folderId
        }
        wp.order = 12

        // Save the waypoint
        WaypointStore.getInstance(activity).insertWaypoint(wp)
        return wp
    }
}
