package com.miberen.mapapp

/** A screen that holds a map and hands out its overlay manager (the map screen, [TileMapActivity]). */
interface MapControllerProvider {

    fun getMapController(): MapOverlayManager
}
