/*
 * Listener for waypoint, track, route and download item events; every event method is an empty
 * default receiving the item type and the affected ids.
 */
package com.miberen.mapapp;

public interface RouteChangeListener {

    // Each listener overrides the events it needs.
    default void onItemsSelected(ItemType type, long[] ids) {}
    /**
     * Takes route ids rather than item ids.
     */
    default void onWaypointsUpdated(ItemType type, long[] routeIds) {}
    default void onItemsAdded(ItemType type, long[] ids) {}
    default void onItemsDeleted(ItemType type, long[] ids) {}
    default void onItemsChanged(ItemType type, long[] ids) {}
    default void onItemsUpdated(ItemType type, long[] ids) {}
    default void onItemsInserted(ItemType type, long[] ids) {}

    enum ItemType { WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD }

}
