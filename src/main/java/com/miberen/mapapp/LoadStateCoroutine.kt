package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.FileUtils

/**
 * Fills a new result holder from the controller's layer cache directory.
 */
internal class LoadStateCoroutine(
    private val controller: TileLayerController
) : suspend (CoroutineScope) -> TileLayerController.ResultHolder {

    override suspend fun invoke(scope: CoroutineScope): TileLayerController.ResultHolder {
        val result = TileLayerController.ResultHolder()
        FileUtils.post(controller.layerCacheDir, result)
        return result
    }
}
