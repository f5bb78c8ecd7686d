package com.miberen.mapapp

import android.content.ContentValues
import geo.RouteInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Updates name and description of the route and reloads it.
 *
 * @param args Name at index 0, description at index 1.
 */
class InsertRouteLambda(
    private val fragment: RouteDetailFragment,
    private val args: Array<String?>
) : suspend (CoroutineScope) -> RouteInfo? {

    override suspend fun invoke(scope: CoroutineScope): RouteInfo? {
        val cv = ContentValues()
        cv.put("name", args[0])
        cv.put("desc", args[1])

        fragment.routeMan.updateRouteValues(fragment.routeId, cv)

        return fragment.routeMan.getRoute(fragment.routeId)
    }
}
