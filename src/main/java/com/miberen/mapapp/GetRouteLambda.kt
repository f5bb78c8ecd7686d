package com.miberen.mapapp

import geo.RouteInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Get the route with the given ID from the route manager
 */
class GetRouteLambda(
    private val fragment: RouteDetailFragment,
    private val routeId: Long
) : suspend (CoroutineScope) -> RouteInfo? {

    override suspend fun invoke(scope: CoroutineScope): RouteInfo? {
        return fragment.routeMan.getRoute(routeId)
    }
}
