package com.miberen.mapapp

import app.bulkdownload.ElevationCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the route for the result key in the background and shows its elevation data.
 */
class LoadTrackSuspendLambda(
    private val fragment: RouteDetailFragment,
    private val elevationCache: ElevationCache,
    private val rk: ElevationCache.ResultKey
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val newRoute = withContext(Dispatchers.IO) {
            elevationCache.getElevationData(rk.key)
        }
        newRoute?.let {
            fragment.showElevationData(it)
            fragment.activity?.invalidateOptionsMenu()
        }
    }
}
