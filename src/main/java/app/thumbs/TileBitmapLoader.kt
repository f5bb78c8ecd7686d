/*
 * Supplies square thumbnail bitmaps for stored shapes, keyed by a Long id, and keeps each result
 * in memory. A call returns the in-memory bitmap at once. Otherwise it starts one job per id on
 * the main dispatcher, which reads a stored thumbnail or renders the shape's features through an
 * off-screen TileMapView on a background dispatcher. The job then caches the bitmap and passes it
 * to the callback. An id whose job is still running returns null without starting a second job.
 */
package app.thumbs

import android.content.Context
import android.graphics.Bitmap
import app.bulkdownload.ShapeStore
import app.overlay.MapStateHolder
import app.util.ErrorLog
import com.miberen.mapapp.DimenRes
import app.thumbs.ThumbRenderer.IconShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileBitmapLoader(ctx: Context) {

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Only non-null bitmaps are put here, so containsKey means a usable result.
     */
    private val bitmapCache = HashMap<Long, Bitmap>()

    /**
     * Cleared in the finally block whether or not a bitmap came back, so an id that failed can be
     * tried again on the next call.
     */
    private val pendingKeys = HashSet<Long>()

    private val diskCache = ShapeStore.getInstance(ctx)


    /**
     * Returns null whenever the bitmap is not yet in memory; the bitmap then arrives through the
     * callback, which runs only when one was found or rendered; size is used for both width and
     * height.
     */
    fun loadBitmap(ctx: Context, id: Long, iconShape: IconShape = IconShape.Square, size: Int = ctx.resources.getDimensionPixelSize(DimenRes.tileThumbnailSize), callback: (Long, Bitmap?) -> Unit): Bitmap? {
        if (bitmapCache.containsKey(id)) {
            return bitmapCache[id]
        }

        if (pendingKeys.contains(id)) {
            return null
        }
        pendingKeys.add(id)

        try {


            // The scope runs on Main, so the cache and pending-set updates after withContext
            // happen on the main thread.
            scope.launch {
                try {

                val result = withContext(Dispatchers.Default) {
                    var tmp = diskCache.loadThumbnail(id)

                    if (tmp == null) {
                        // No stored thumbnail: render the geometry into a new bitmap
                        tmp = diskCache.loadFeatureCollection(ctx, id)?.let { it ->

                            val bmp: Bitmap

                            // The view must be fitted to the shape's box before drawing, since
                            // that sets the center and zoom the overlay's projection depends on.
                            val mapView = TileMapView(size, size)
                            mapView.fitToBoundingBox(it.getBoundingBox())

                            val mov = MapStateHolder(ctx)
                            mov.setFeatures(it)
                            mapView.addMapOverlay(mov)

                            bmp =
                                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                            mapView.drawToBitmap(bmp)

                            bmp
                        }
                        // Storing the rendered bitmap lets the next load read it instead of
                        // rendering it again.
                        tmp?.let { diskCache.saveThumbnail(id, it) }

                    }
                    tmp
                }

                result?.let {
                    bitmapCache[id] = it

                    pendingKeys.remove(id)
                    callback(id, it)
                }
                } catch (e: OutOfMemoryError) {
                    // On out-of-memory the callback is not called.
                    ErrorLog.logError(e)
                } finally {
                    pendingKeys.remove(id)
                }
            }
        } catch (e: OutOfMemoryError) {
            ErrorLog.logError(e)
        }
        return null
    }

}
