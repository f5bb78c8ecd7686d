package com.miberen.mapapp

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import util.ErrorLogger
import java.io.IOException

class RenderMinimapCoroutine(
    private val activity: AddWaypointFromCoordinatesActivity,
    private val coordinate : AddWaypointFromCoordinatesActivity.Coordinate
) : suspend (CoroutineScope) -> Bitmap? {

    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return try {
            activity.minimapRenderer.renderBitmap(coordinate.getLatitude(), coordinate.getLongitude())
        } catch (e: IOException) {
            ErrorLogger.logError(e)
            activity.previewImage = null
            null
        }
    }
}
