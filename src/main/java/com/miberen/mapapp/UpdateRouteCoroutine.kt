/*
 * Coroutine body that builds ContentValues from the name and description strings and passes them
 * to routeMan.updateRouteValues for the given row, returning its Boolean result.
 */
package com.miberen.mapapp

import android.content.ContentValues
import kotlinx.coroutines.CoroutineScope

/**
 * Writes a new name (args[0]) and description (args[1]) to the route.
 */
internal class UpdateRouteCoroutine(
    private val routeListFragment: RouteListFragment,
    private val rowId: Long,
    private val args: Array<String>
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {

        val contentValues = ContentValues()
        // args must hold at least two elements, or indexing throws before any update is attempted.
        contentValues.put("name", args[0])
        contentValues.put("desc", args[1])

        val routeMan = routeListFragment.routeMan
        return routeMan.updateRouteValues(rowId, contentValues)
    }
}
