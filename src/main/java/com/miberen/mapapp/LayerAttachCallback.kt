/*
 * A map action that, when applied, hands its geometry collection to the state holder and leaves
 * the given map view untouched.
 */
package com.miberen.mapapp

import app.overlay.MapStateHolder
import app.render.GeometryCollection

/**
 * Sets the geometry on the holder.
 */
class LayerAttachCallback(private val holder: MapStateHolder, private val geometry: GeometryCollection) : TileMapPreviewFragment.MapAction {

    override fun applyTo(mapView: ScreenTileMapView2) {

        holder.setFeatures(geometry)

    }
}
