/*
 * The body reads routeMan from the fragment when invoked, deletes the rows, and then appends each
 * id to the shared NavigationState.trackPoints list.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the given routes and remembers their row ids.
 */
internal class SaveRouteIdsCoroutine(
    private val routeListFragment: RouteListFragment,
    private val rowIds: LongArray
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val routeMan = routeListFragment.routeMan
        routeMan.deleteRoutes(rowIds)
        // The list is created only when it is still null, and existing entries are kept, so
        // repeated calls keep adding ids, duplicates included.
        if (NavigationState.trackPoints == null) {
            NavigationState.trackPoints = ArrayList()
        }
        for (rowId in rowIds) {
            NavigationState.trackPoints!!.add(rowId)
        }
    }
}
