/*
 * Coroutine body that asks the fragment's routeMan to copy the route at rowId with the given flag
 * and returns the Long it yields.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

internal class RouteFlagCoroutine(
    private val routeListFragment: RouteListFragment,
    private val rowId: Long,
    private val flag: Boolean
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        val routeMan = routeListFragment.routeMan
        return routeMan.copyRoute(rowId, flag)
    }
}
