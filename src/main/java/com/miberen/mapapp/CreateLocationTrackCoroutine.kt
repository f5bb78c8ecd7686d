/*
 * Creates a location track named trackName from the given location and the map view's current
 * center, returning the Long that LocationTrackCreator.create yields.
 */
package com.miberen.mapapp

import android.location.Location
import kotlinx.coroutines.CoroutineScope
import track.LocationTrackCreator

internal class CreateLocationTrackCoroutine(
    private val activity: TileMapActivity,
    private val trackName: String,
    private val mapActivity: TileMapActivity,
    private val location: Location
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        // The center is taken from mapActivity, while activity is passed as the first argument.
        return LocationTrackCreator().create(
            activity,
            trackName,
            mapActivity.mapView.toCenter(),
            location
        )
    }
}
