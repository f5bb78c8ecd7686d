package com.miberen.mapapp

/**
 * Delegate the execution of a coroutine within a Fragment from the Fragment itself
 * to an extra class.
 *
 * @property fragment: The Fragment to delegate the coroutine run from.
 */
class RemoveWaypointsAction(private val fragment: WaypointListFragment, private val ids: LongArray) {

    fun run() {
        val wpMan = fragment.getWaypointManager()
        wpMan.deleteByIds(ids)
        if (NavigationState.routePoints == null) {
            NavigationState.routePoints = arrayListOf()
        }
        for (id in ids) {
            NavigationState.routePoints?.removeAll { it == id }
        }
    }
}
