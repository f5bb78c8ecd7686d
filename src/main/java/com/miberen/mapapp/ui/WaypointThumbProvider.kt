package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.bulkdownload.WaypointStore
import app.util.ErrorLog
import app.util.FileLoader
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Loads the photo thumbnail of a waypoint (its first stored photo) off the main thread and hands
 * it to a [Callback].
 */
class WaypointThumbProvider(ctx: Context, private val callback: Callback) {

    /** Gets the loaded thumbnails. */
    interface Callback {
        fun onThumbnailLoaded(itemId: Long, bmp: Bitmap)
    }

    private val appContext = ctx.applicationContext
    private var job: Job? = null

    /**
     * Starts loading the thumbnail of [wp]'s first photo for [iv]; the bitmap arrives through
     * [Callback.onThumbnailLoaded]. Returns false (and loads nothing) if [wp] has no photo file.
     */
    fun loadInto(wp: Waypoint, iv: ImageView): Boolean {
        cancel()
        val photo = WaypointStore.getInstance(appContext).getPhotos(wp.id).firstOrNull() ?: return false
        val file = File(photo.fPath)
        if (!file.exists()) return false
        val size = maxOf(iv.width, iv.height, iv.resources.getDimensionPixelSize(android.R.dimen.app_icon_size))
        job = CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    FileLoader.createThumbnail(appContext, file, THUMB_PREFIX, size)
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                    null
                }
            }
            if (bmp != null) callback.onThumbnailLoaded(wp.id, bmp)
        }
        return true
    }

    /** Stops a running load; its callback is not called. */
    fun cancel() {
        job?.cancel()
        job = null
    }

    companion object {
        private const val THUMB_PREFIX = "wpthumb_"
    }
}
