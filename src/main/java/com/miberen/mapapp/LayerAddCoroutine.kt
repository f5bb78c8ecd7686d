/*
 * Resolves a tiled map layer for a stored layer record by wrapping its id and delegating to the
 * activity's layer manager.
 */
package com.miberen.mapapp

import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository.LayerId

private suspend fun layerAddCoroutine(
    activity: TileMapActivity,
    layerRecord: LayerDatabase.LayerRecord,
    taskResult: TaskResult
) = activity.layerManager.getTiledMapLayer(activity, LayerId(layerRecord.id), taskResult)
