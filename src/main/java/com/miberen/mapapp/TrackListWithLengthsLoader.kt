/*
 * Queries tracks for a selection, newest id first. When the fragment has a location, tracks with
 * no length get their length property from that location instead.
 */
package com.miberen.mapapp

import android.location.Location
import geo.TrackInfo
import kotlinx.coroutines.CoroutineScope

class TrackListWithLengthsLoader(
    private val fragment: TrackListFragment,
    private val selection: String?,
    private val selectionArgs: Array<String>?
) : suspend (CoroutineScope) -> ArrayList<TrackInfo> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<TrackInfo> {
        val trackMan = fragment.trackMan
        // "_id DESC" puts the highest ids first.
        val til = trackMan.queryTracks(selection, selectionArgs, "_id DESC")
        val curLoc = fragment.location
        if (curLoc != null && til.isNotEmpty()) {
            // tracks without a length get the distance from the current location to their first point
            for (ti in til) {
                if (!ti.hasLength()) {
                    val tm = fragment.trackMan
                    val trackPoint = tm.getFirstTrackPoint(ti.id)
                    // A track with no first point keeps no length.
                    if (trackPoint != null) {
                        val distToCurLoc = Location("")
                        distToCurLoc.latitude = trackPoint.latitude
                        distToCurLoc.longitude = trackPoint.longitude
                        // distanceTo gives the straight-line distance in metres, so here length is
                        // a distance from the user rather than a track length.
                        ti.setProperty("length", curLoc.distanceTo(distToCurLoc))
                    }
                }
            }
        }
        return til
    }
}
