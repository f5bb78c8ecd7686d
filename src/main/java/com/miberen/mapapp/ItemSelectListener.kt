package com.miberen.mapapp

/** Implemented by an activity that takes an item (e.g. a waypoint for a route) picked from a list. */
interface ItemSelectListener {
    /** [reqCode] is the request code the list was opened with; [id] is the picked item's id. */
    fun onItemSelected(type: RouteChangeListener.ItemType, reqCode: Int, id: Long)
}
