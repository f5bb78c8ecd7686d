/*
 * Fetches the binder's best location on the IO dispatcher, then, back in the calling context, has
 * the service show it unless state 4096 is set; a null location shows nothing.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocationUpdateCoroutine(
    private val service: TrackingService,
    private val binder: TrackingService.TrackingBinder
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val lastLoc = withContext(Dispatchers.IO) {
            binder.getBestLocation()
        }
        lastLoc?.let { loc ->
            if (!service.hasState(4096)) {
                service.showLocationInfo(loc, true)
            }
        }
    }
}
