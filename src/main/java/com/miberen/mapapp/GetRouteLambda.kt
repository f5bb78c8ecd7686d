package com.miberen.mapapp

import geo.Route
import kotlinx.coroutines.CoroutineScope

/**
 * Get the route with the given ID from the route manager
 */
class GetRouteLambda(
    private val fragment: RouteDetailFragment,
    private val routeId: Long
) : suspend (CoroutineScope) -> Route? {

    override suspend fun invoke(scope: CoroutineScope): Route? {
        return fragment.routeMan.getRoute(routeId)
    }
}
