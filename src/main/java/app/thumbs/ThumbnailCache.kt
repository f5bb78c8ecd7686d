/*
 * Produces thumbnail bitmaps for geographic paths, map views, routes and tracks. It looks in
 * memory first, then in a PNG file in the app cache, and otherwise draws the bitmap with
 * ThumbRenderer. Each public getter either returns a bitmap from memory at once or returns null
 * and starts a coroutine that does the file and drawing work on the IO dispatcher. Finished
 * bitmaps go into memory, and the callback receives the request id, so the caller can ask again
 * and get a memory hit. A shared set of pending keys makes getters skip launching for keys already
 * being loaded.
 */
package app.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.bulkdownload.RouteRepository
import app.bulkdownload.TrackRepository
import app.util.BitmapCache
import app.util.ErrorLog
import app.util.FileLoader
import app.util.GeoUtils
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.TiledMapLayer
import geo.GeoPoint
import geo.HorizontalPosition
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The callback is only ever invoked with true, from deliver. A failed load never calls it and only
 * clears its pending key.
 */
class ThumbnailCache(ctx: Context, private val callback: ((Boolean, Int) -> Unit)?) {

    companion object {}

    /**
     * Entries use the same key strings that name the cache files and fill the pending set.
     */
    private val memoryCache = BitmapCache(ctx)
    /**
     * The scope runs on the main dispatcher, so deliver and the callback run on the main thread
     * after each withContext block returns.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds keys whose load is in flight. Keys are removed on delivery or failure, so a later
     * request can retry.
     */
    private val pendingKeys = HashSet<String>()

    // ---------------- internals ----------------

    private fun decodeIfValid(file: java.io.File, size: Int): Bitmap? {
        if (file.exists()) {
            try {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (bitmap != null && bitmap.width == size) return bitmap
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
            // Reached after a decode error, a null decode or a width mismatch. Deleting the file
            // lets the next render replace it. For example, a file drawn 96 px wide is thrown away
            // when 128 is requested.
            file.delete()
        }
        return null
    }

    private fun deliver(bitmap: Bitmap, key: String, requestId: Int) {
        // The bitmap is stored before the callback runs, so a caller that re-requests from inside
        // the callback gets a memory hit.
        memoryCache.put(key, bitmap)
        callback?.invoke(true, requestId)
        synchronized(pendingKeys) { pendingKeys.remove(key) }
    }

    /**
     * Yields the valid cached file, otherwise whatever creator returns. Any exception from the
     * lookup, the decode or creator becomes null.
     */
    private fun loadOrCreateFile(
        context: Context,
        prefix: String,
        name: String,
        size: Int,
        creator: () -> Bitmap?
    ): Bitmap? = try {
        val file = FileLoader.getCacheFile(context, prefix, name)
        decodeIfValid(file, size) ?: creator()
    } catch (e: Exception) {
        ErrorLog.logException(e)
        null
    }

    // ---------------- launch helpers ----------------

    private fun launchPathLoad(
        context: Context,
        path: List<HorizontalPosition>,
        view: ImageView,
        requestId: Int,
        key: String,
        shape: ThumbRenderer.IconShape,
        defaultSize: Int,
        cfg: ThumbRenderer.PathStyle
    ) {
        // The view's size is read on the calling thread before launch. A view not yet laid out
        // reports 0, which falls back to defaultSize, for example 0 becomes 96x96.
        val width = if (view.width > 0) view.width else defaultSize
        val height = if (view.height > 0) view.height else defaultSize
        scope.launch {
            // Unlike the other loaders, the key is added inside the coroutine rather than before
            // launch.
            synchronized(pendingKeys) { pendingKeys.add(key) }
            val bitmap = withContext(Dispatchers.IO) {
                val file = FileLoader.getCacheFile(context, "thumb_path_", key)
                decodeIfValid(file, width) ?: run {
                    val rendered = ThumbRenderer(context, width, height, shape).drawPath(path, cfg)
                    try {
                        // A failed write is only logged, and the rendered bitmap is still
                        // delivered.
                        FileOutputStream(file).use { out -> rendered.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                    }
                    rendered
                }
            }
            // This path always delivers, because the rendered bitmap is used as non-null.
            deliver(bitmap, key, requestId)
        }
    }

    private fun launchMapLoad(
        context: Context,
        layer: TiledMapLayer,
        center: GeoPoint,
        zoom: Int,
        view: ImageView,
        requestId: Int,
        key: String,
        shape: ThumbRenderer.IconShape,
        defaultSize: Int
    ) {
        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // Here the view's size is read inside the IO block, and it also decides which
                // cached width is accepted.
                val width = if (view.width > 0) view.width else defaultSize
                val height = if (view.height > 0) view.height else defaultSize
                // the cached file is valid only if it was rendered with the same width
                loadOrCreateFile(context, "thumb_map_", key, width) {
                    ThumbRenderer(context, width, height, shape).drawMap(layer, center, zoom)
                }
            }
            // Null means there was no valid file and drawing produced nothing or threw. The key is
            // cleared so a later call retries.
            if (bitmap != null) deliver(bitmap, key, requestId)
            else synchronized(pendingKeys) { pendingKeys.remove(key) }
        }
    }

    private fun launchRouteLoad(
        context: Context,
        routeId: Long,
        view: ImageView,
        requestId: Int,
        key: String,
        shape: ThumbRenderer.IconShape,
        defaultSize: Int,
        cfg: ThumbRenderer.PathStyle
    ) {
        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // The view is not used for sizing here. Route thumbnails are always defaultSize
                // square.
                val repo = RouteRepository.getInstance(context)
                val route = repo.getRoute(routeId)
                val list = route?.let {
                    // Routes flagged avoidTolls are drawn from their contour points instead of
                    // their route points. A missing route or a null point list gives a null
                    // bitmap.
                    if (it.avoidTolls) repo.getContourPoints(routeId) else repo.getRoutePoints(routeId)
                }
                list?.let { loadOrCreateFile(context, "thumb_route_", key, defaultSize) { ThumbRenderer(context, defaultSize, defaultSize, shape).drawPath(it, cfg) } }
            }
            if (bitmap != null) deliver(bitmap, key, requestId)
            else synchronized(pendingKeys) { pendingKeys.remove(key) }
        }
    }

    private fun launchTrackLoad(
        context: Context,
        trackId: Long,
        view: ImageView,
        requestId: Int,
        key: String,
        shape: ThumbRenderer.IconShape,
        defaultSize: Int,
        cfg: ThumbRenderer.PathStyle
    ) {
        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // The track's points are only queried when no valid file exists. Null points give
                // a null bitmap.
                loadOrCreateFile(context, "thumb_track_", key, defaultSize) {
                    val trackRep: TrackRepository = TrackRepository.getInstance(context)
                    trackRep.queryTrackPointsByTrack(trackId)?.let {
                        ThumbRenderer(context, defaultSize, defaultSize, shape).drawPath(it, cfg)
                    }
                }
            }
            if (bitmap != null) deliver(bitmap, key, requestId)
            else synchronized(pendingKeys) { pendingKeys.remove(key) }
        }
    }

    // ---------------- key helpers ----------------

    private fun pathKey(list: List<HorizontalPosition>): String {
        // Every empty path shares this one key. Other keys use only the last point and the point
        // count, so two paths with the same end point and length share a thumbnail.
        if (list.isEmpty()) return "path"
        val s = list.last()
        val geometry = GeoUtils.geometry
        return "path_${geometry.formatPrecise(s.longitude)}_${geometry.formatPrecise(s.latitude)}_${list.size}"
    }

    private fun mapKey(layer: TiledMapLayer, center: GeoPoint, zoom: Int): String {
        val geometry = GeoUtils.geometry
        // Including the layer's lastModified value gives a new key once the layer changes, so
        // stale map thumbnails are not reused.
        return "${layer.lastModified}_${zoom}_${geometry.formatPrecise(center.longitude)}_${geometry.formatPrecise(center.latitude)}"
    }

    /**
     * The prefixes keep ids apart: route 5 gives "r5" and track 5 gives "t5".
     */
    private fun routeKey(id: Long) = "r$id"

    private fun trackKey(id: Long) = "t$id"

    // ---------------- public API ----------------

    /**
     * @param iconSize  default size in px, will be taken from view's size if present
     */
    fun getPathBitmap(
        ctx: Context,
        geoPath: List<HorizontalPosition>,
        imageView: ImageView,
        requestId: Int,
        geoPathConfig: ThumbRenderer.PathStyle,
        iconShape: ThumbRenderer.IconShape = ThumbRenderer.IconShape.Square,
        iconSize: Int = ctx.resources.getDimensionPixelSize(DimenRes.thumbnailSize),
    ): Bitmap? {
        val key = pathKey(geoPath)
        memoryCache.getBitmap(key)?.let { return it }
        // If a load for this key is already running, nothing is started. Only that first request's
        // id reaches the callback.
        if (!pendingKeys.contains(key)) {
            launchPathLoad(ctx, geoPath, imageView, requestId, key, iconShape, iconSize, geoPathConfig)
        }
        return null
    }

    fun getMapBitmap(
        ctx: Context,
        tcInfo: TiledMapLayer,
        center: GeoPoint,
        zoom: Int,
        imageView: ImageView,
        requestId: Int,
        type: ThumbRenderer.IconShape,
        size: Int
    ): Bitmap? {
        val key = mapKey(tcInfo, center, zoom)
        memoryCache.getBitmap(key)?.let { return it }
        if (!pendingKeys.contains(key)) {
            launchMapLoad(ctx, tcInfo, center, zoom, imageView, requestId, key, type, size)
        }
        return null
    }

    fun getRouteBitmap(
        ctx: Context,
        routeId: Long,
        imageView: ImageView,
        requestId: Int = -1,
        iconShape: ThumbRenderer.IconShape = ThumbRenderer.IconShape.Square,
        iconSize: Int = ctx.resources.getDimensionPixelSize(DimenRes.thumbnailSize),
    ): Bitmap? {
        // Delegates with the key "r<id>". The route's points decide the content.
        return getBitmapByName(ctx, routeKey(routeId), routeId, imageView, requestId, iconShape, iconSize)
    }

    fun getBitmapByName(
        ctx: Context,
        thumbFileName: String,
        routeId: Long,
        imageView: ImageView,
        requestId: Int,
        iconShape: ThumbRenderer.IconShape,
        iconSize: Int
    ): Bitmap? {
        // The name serves as the memory key, the pending key and the cache file name, while
        // routeId selects the points that are drawn.
        memoryCache.getBitmap(thumbFileName)?.let { return it }
        if (!pendingKeys.contains(thumbFileName)) {
            // A new RouteStyle is built for every launch.
            launchRouteLoad(ctx, routeId, imageView, requestId, thumbFileName, iconShape, iconSize, ThumbRenderer.RouteStyle(ctx))
        }

        return null
    }

    fun getTrackBitmap(
        ctx: Context,
        trackId: Long,
        imageView: ImageView,
        requestId: Int = -1,
        iconShape: ThumbRenderer.IconShape = ThumbRenderer.IconShape.Square,
        iconSize: Int = ctx.resources.getDimensionPixelSize(DimenRes.thumbnailSize),
    ): Bitmap? {
        val key = trackKey(trackId)
        memoryCache.getBitmap(key)?.let { return it }
        if (!pendingKeys.contains(key)) {
            // Tracks are drawn with TrackStyle rather than the caller's own style.
            launchTrackLoad(ctx, trackId, imageView, requestId, key, iconShape, iconSize, ThumbRenderer.TrackStyle(ctx))
        }
        return null
    }
}
