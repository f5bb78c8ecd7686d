package com.miberen.mapapp

import com.miberen.mapapp.RouteChangeListener.ItemType

/**
 * A [RouteChangeListener] of the waypoint store under the names the waypoint sheets use:
 * deleted items arrive as [onWaypointsChanged], updated ones as [onWaypointUpdated] (the waypoint
 * store reports an update as added, the other stores as updated).
 */
interface WaypointStoreListener : RouteChangeListener {

    /** Items of [type] with [ids] were deleted. */
    fun onWaypointsChanged(type: ItemType, ids: LongArray) {}

    /** Items of [type] with [ids] were changed. */
    fun onWaypointUpdated(type: ItemType, ids: LongArray) {}

    override fun onItemsDeleted(type: ItemType, ids: LongArray) = onWaypointsChanged(type, ids)

    override fun onItemsUpdated(type: ItemType, ids: LongArray) = onWaypointUpdated(type, ids)

    override fun onItemsAdded(type: ItemType, ids: LongArray) = onWaypointUpdated(type, ids)
}
