package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import layers.LayerManager

/**
 * Adds the given layer to the layer manager of the controller.
 */
internal class AddLayerCoroutine(
    private val controller: TileLayerController,
    private val layer: LayerManager.Layer
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        controller.layerManager.addLayer(layer)
    }
}
