package com.miberen.mapapp

/**
 * Receives the ids of the items the user picked in an item chooser, with the request code the
 * chooser was started with.
 */
interface ItemChooser {

    enum class ItemType { WAYPOINT, TRACK, ROUTE }

    fun onItemsSelected(itemType: ItemType, keyCode: Int, vararg selectedIDs: Long)
}
