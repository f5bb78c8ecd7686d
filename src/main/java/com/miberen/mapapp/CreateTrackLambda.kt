package com.miberen.mapapp

import geo.Route
import geo.RouteInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a route from the given points and takes over the provider of the route info.
 *
 * @return The route.
 */
class CreateTrackLambda(
    private val routePoints: ArrayList<ILocationGeographicEntity>,
    private val routeInfo: RouteInfo
) : suspend (CoroutineScope) -> Route {

    override suspend fun invoke(scope: CoroutineScope): Route {
        return Route().withPoints(routePoints).also {
            it.provider = routeInfo.status
        }
    }
}
