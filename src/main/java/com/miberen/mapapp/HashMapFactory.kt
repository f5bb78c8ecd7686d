/*
 * Supplies a new empty map from overlay position to overlay on each call.
 */
package com.miberen.mapapp

import com.miberen.mapapp.layers.MapOverlay

object HashMapFactory : () -> HashMap<MapView.OverlayPosition, MapOverlay> {
    override fun invoke(): HashMap<MapView.OverlayPosition, MapOverlay> = HashMap()
}
