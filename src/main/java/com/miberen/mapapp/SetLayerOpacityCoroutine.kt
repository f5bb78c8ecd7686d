/*
 * A suspendable function object that sets one layer's opacity in the activity's layer manager,
 * finding the layer by its repository id.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.bulkdownload.LayerRepository

internal class SetLayerOpacityCoroutine(
    private val activity: TileMapActivity,
    private val layer: TiledMapLayer,
    private val opacity: Float
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.layerManager.setLayerOpacity(LayerRepository.LayerId.fromMapLayer(layer), opacity)
    }
}
