/*
 * Reopens the map's tiled layer, first by the name stored under map.layer.uuid and otherwise by
 * newLayerId, then copies its lastModified to the activity. Returns the layer, possibly null,
 * paired with a fresh ErrorHandler that holds errors from the fallback open and any caught
 * exception.
 */
package com.miberen.mapapp

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import app.bulkdownload.LayerRepository
import app.util.ErrorLog
import app.util.ErrorTextResolver

internal class RestoreLayerCoroutine(
    private val prefs: SharedPreferences,
    private val activity: TileMapActivity,
    private val errorHandler: ErrorHandler,
    private val newLayerId: Long
) : suspend (CoroutineScope) -> Pair<TiledMapLayer?, ErrorHandler> {

    override suspend fun invoke(scope: CoroutineScope): Pair<TiledMapLayer?, ErrorHandler> {
        val errors = ErrorHandler()
        var layer: TiledMapLayer? = null
        try {
            val nameStr = prefs.getString("map.layer.uuid", null)
            if (nameStr != null && !nameStr.isBlank()) {
                // Errors from this lookup go to the caller's errorHandler, not the returned one.
                layer = activity.layerManager.getTiledMapLayerByName(activity, nameStr, errorHandler)
            }

            if (layer == null) { // no stored layer or it could not be restored
                layer = activity.layerManager.openTiledMapLayer(
                    activity,
                    LayerRepository.LayerId(newLayerId),
                    true,
                    errors
                )
            }
            layer?.let {
                activity.timestamp = it.lastModified
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            errors.addError("Exception", ErrorTextResolver.getErrorText(e))
        }
        return layer to errors
    }
}
