package com.miberen.mapapp;

public interface RouteChangeListener {

    void onItemsSelected(ItemType type, long[] ids);
    void onWaypointsUpdated(ItemType type, long[] routeIds);

    enum ItemType { WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD }

}
