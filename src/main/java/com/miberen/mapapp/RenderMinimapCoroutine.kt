/*
 * Renders a map bitmap for one coordinate through the activity's map helper, as a suspend function
 * run in a coroutine scope.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import app.util.ErrorLog
import java.io.IOException

internal class RenderMinimapCoroutine(
    private val activity: AddWaypointFromCoordinatesActivity,
    private val coordinate : AddWaypointFromCoordinatesActivity.Coordinate
) : suspend (CoroutineScope) -> Bitmap? {

    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return try {
            activity.mapHelper.renderBitmap(coordinate.latitude, coordinate.longitude)
        } catch (e: IOException) {
            ErrorLog.logError(e)
            activity.previewImage = null
            null
        }
    }
}
