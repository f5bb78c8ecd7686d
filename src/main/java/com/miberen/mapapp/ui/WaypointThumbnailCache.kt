/*
 * Makes and caches photo thumbnails for waypoints and reports each finished one to a listener.
 * bindThumbnail sets a cached bitmap at once, or starts a load and returns false. The load decodes
 * on an IO thread, caches the bitmap under the id string and calls onThumbnailReady on the main
 * thread, after which a caller can bind again.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.bulkdownload.WaypointStore
import app.util.BitmapCache
import app.util.ErrorLog
import app.util.FileLoader
import com.miberen.mapapp.DimensionHelper
import geo.Waypoint
import java.io.File
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointThumbnailCache(
    ctx: Context,
    val listener: ThumbnailListener?
) {
    private val appContext = ctx.applicationContext
    private val thumbCache = BitmapCache(ctx)

    // ids of waypoints whose thumbnails are currently being loaded
    private val pendingIds = HashSet<Long>()
    private val photoDatabase = WaypointStore.get(ctx)

    private val scope = CoroutineScope(Dispatchers.Main)


    /**
     * Loads still running afterwards put their thumbnails back into the cache.
     */
    fun clearCache() {
        thumbCache.evictAll()
    }

    /**
     * The id becomes pending once the coroutine first runs on the main thread. It is cleared after
     * the load whether or not a thumbnail resulted, so a failed load is retried on the next bind.
     */
    private fun storeThumbnail(id: Long, f: File) {
        scope.launch {
            synchronized(pendingIds) {
                pendingIds.add(id)
            }
            val thumb = withContext(Dispatchers.IO) {
                FileLoader.createThumbnail(
                    appContext,
                    f,
                    prefix = "thumb_wp_",
                    DimensionHelper.getSpacingPx(appContext)
                )
            }
            if (null != thumb) {
                thumbCache.put(id.toString(), thumb)
                // Called only on success; a failed decode gives no callback.
                listener?.onThumbnailReady(id, thumb)
            }
            synchronized(pendingIds) {
                (pendingIds.remove(id))
            }
        }
    }

    /**
     * Returns true only when a cached bitmap was set on imgView. With no photos, a missing file or
     * a load in progress, it returns false and leaves the view unchanged.
     */
    fun bindThumbnail(wayPoint: Waypoint, imgView: ImageView): Boolean {
        if (pendingIds.contains(wayPoint.id)) return false
        val photos = photoDatabase.getPhotos(wayPoint.id)
        if (photos.isNotEmpty()) {
            val photo = photos.first()
            val photoFile = File(photo.fPath)
            ErrorLog.log(wayPoint.name + " : containsPhoto " + photoFile)
            if (photoFile.exists()) {
                val bitmap = thumbCache.get(wayPoint.id.toString())
                if (null == bitmap) {
                    imgView.tag = wayPoint.id
                    storeThumbnail(wayPoint.id, photoFile)
                    return false
                } else {
                    imgView.setImageBitmap(bitmap)
                    return true
                }
            }
        }
        return false
    }


    interface ThumbnailListener {
        fun onThumbnailReady(id: Long, bitmap: Bitmap)
    }
}
