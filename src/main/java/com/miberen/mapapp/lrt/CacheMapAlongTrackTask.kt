/*
 * Caches map tiles along a stored track or route. A TilePlanner is built from the item's points,
 * and run walks each zoom from zoomLevel to maxZoom over the tiles it plans. Each tile is either
 * skipped, when it is filtered out or already cached, or handed as a render or download job to a
 * bounded thread pool. The jobs call back into onTileDownloaded or onTileFailed, which update the
 * shared counters under this object's lock and report progress. When a pass leaves tiles undone
 * and restarting is enabled, the whole pass repeats, then final totals go to BulkDownloadStore.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackRepository
import app.projection.DefaultProjection
import app.util.ErrorLog
import app.util.FileUtils
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.MbTilesStore
import com.miberen.mapapp.SecondaryCache
import com.miberen.mapapp.StringFormatter
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileDownloadTask3
import com.miberen.mapapp.TileRenderTask
import com.miberen.mapapp.TileRequest
import com.miberen.mapapp.TiledMapLayer
import geo.PointL
import res.CommonStrings
import coverage.TilePlanner
import com.miberen.mapapp.TrackType
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Cache tiles along a given track or route.
 *
 */
class CacheMapAlongTrackTask(
    activity: Activity,
    private val type: TrackType,
    private val mapLayer: TiledMapLayer,
    override val zoomLevel: Int,
    override val maxZoom: Int,
    private val density: Float,
    id: Long,
    private val limit: Long,
    private val pageSize: Int
) : CacheMapLongRunningTask(activity, "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2"),
    TileDownloadTask3.TileDownloadListener {

    private val cacheDir = AppUtils.getRootStorageDir(appContext)
    private val sizeEstimator = TileSizeEstimator()
    private val cacheDb = MbTilesStore()

    init {
        // Property initializers and init blocks run in declaration order, so an unsupported type
        // fails here before any points or names are loaded.
        if (type != TrackType.Track && type != TrackType.Route) {
            throw IllegalArgumentException("unsupported type!")
        }
    }

    private val context: Context = activity.applicationContext

    private val tileSize = FileUtils.getBlockSize(cacheDir)

    private val trackPoints = TileSizeEstimator.getItemPoints(context, type, id)

    init {
        // The planner below is built from these points, so construction stops here when there are
        // none or only one.
        if (trackPoints == null || trackPoints.size < 2) {
            throw IllegalStateException("no points for the given track/route!")
        }
    }

    private var routeName: String? = null

    init {
        when (type) {
            TrackType.Route -> RouteDatabase.getInstance(context).getRoute(id)?.run {
                routeName = this.name
            }
            TrackType.Track -> TrackRepository.getInstance(context).getTrackById(id)?.run {
                routeName = this.name
            }
            else -> {}
        }
    }

    private val planner = TilePlanner(
        trackPoints,
        mapLayer.tileSizePx,
        mapLayer.projection ?: DefaultProjection()
    )

    /** Secondary cache source, if any. */
    private var tileSource: SecondaryCache? = mapLayer.createCacheStorage(activity)
    /**
     * Five workers without a secondary cache, one with it; the pool's queue also holds only this
     * many jobs.
     */
    private val threadCount = if (tileSource == null) 5 else 1

    private var executor: ExecutorService? = null

    private var forceDownload = false

    override val totalTiles: Long
        get() = limit
    override var processedCount = 0L
    override var downloadedCount = 0L
    override var totalCount = 0L
    override var speed = 0.0
    override var bytesWritten: Long = 0L
    override var skippedCount = 0L

    private fun downloadTile(mapLayer: TiledMapLayer, tileX: Long, tileY: Long, zoom: Int) {
        // A tile with no cache file name returns here and is neither downloaded nor counted.
        val tile = mapLayer.getTileCacheFile(tileX, tileY, zoom) ?: return
        val inDb = mapLayer.database != null

        val file = if (inDb) null else File(cacheDir, tile)

        // needsDownload returns false for tiles the size estimator filters out, and otherwise
        // checks the database or the file system.
        val doDownload = needsDownload(this, mapLayer, tileX, tileY, zoom, inDb, file)

        if (doDownload) {
            val tileRequest = TileRequest(mapLayer, tileX, tileY, zoom)
            val tileSource = tileSource

            // Both job kinds get this task as their listener, so their results arrive in
            // onTileDownloaded or onTileFailed on worker threads.
            val downloadTask = if (tileSource != null) {
                TileRenderTask(tileRequest, cacheDir, tileSource, this)
            } else {
                ErrorLog.logMessage("Downloading tile $tileRequest")

                TileDownloadTask3(tileRequest, cacheDir, this)

            }
            // The pool and its queue hold only threadCount jobs and use CallerRunsPolicy, so when
            // both are full the job runs on run's own thread, which slows the planning loop.
            executor?.execute(downloadTask)
        } else synchronized(this) {
            // Locked with the same monitor as the synchronized callbacks. A skipped file tile
            // still adds its rounded on-disk size to bytesWritten; a database tile adds nothing
            // here.
            skippedCount++
            if (file != null) {
                bytesWritten += sizeEstimator.roundUpToBlock(tileSize, file.length())
            }
        }
    }

    private fun reportProgress() {
        val msg = appContext.getString(StringIds.tilesProgress, processedCount, skippedCount, downloadedCount)
        val progressText = StringFormatter.fromHtml(msg)
        taskService.reportProgress(this@CacheMapAlongTrackTask, processedCount, progressText)

        ErrorLog.logMessage("reportProgress: $processedCount")
    }

    @Synchronized
    override fun onTileFailed(tileRequest: TileRequest) {
        // Failures go into downloadedCount, not processedCount, so they never count toward the
        // finished check in run.
        downloadedCount++
        reportProgress()
        listener?.onTileDone(tileRequest.tileX, tileRequest.tileY, tileRequest.zoom)
    }

    @Synchronized
    override fun onTileDownloaded(tileRequest: TileRequest, size: Int, bytesRead: Int) {
        processedCount++

        val inDb = mapLayer.database != null
        bytesWritten += if (!inDb) {
            sizeEstimator.roundUpToBlock(tileSize, size.toLong())
        } else {
            size.toLong()
        }

        // delay is treated as a start time in milliseconds, and the divisor is at least one
        // second: 500000 bytes after 0.4 s gives 500000 B/s, and after 10 s gives 50000 B/s.
        speed = bytesWritten / max(1.0, (System.currentTimeMillis() - delay) / 1000.0)

        reportProgress()

        val file: File? = if (inDb) null else tileRequest.resolveFile(cacheDir)
        // The listener gets null when the tile went to the database or no file exists.
        val filePath: String? = if (file != null && file.exists()) file.absolutePath else null
        listener?.onTileSaved(tileRequest.tileX, tileRequest.tileY, tileRequest.zoom, filePath)
    }

    /**
     * Start running this [LongRunningTask].
     */
    override fun run() {
        val restartOnFailure = isRestartOnFailure

        // The total is counted and reported once, before any pass, and stays fixed across
        // restarts.
        totalCount = planner.countTiles(zoomLevel, maxZoom, pageSize)
        taskService.reportStart(this@CacheMapAlongTrackTask, totalCount)

        try {
            state = TaskState.Running

            var shouldRestart = true
            var counter = 0

            while (shouldRestart) {
                executor = createNewThreadPoolExecutor(threadCount)

                // Counters restart at zero on each pass; tiles saved in an earlier pass are found
                // on the next one and counted as skipped.
                processedCount = 0L
                skippedCount = 0L
                downloadedCount = 0L

                // The label lets a cancel seen inside the per-tile loop leave both loops at once.
                out@ for (zoom in zoomLevel..maxZoom) {
                    if (isCancelled) break

                    val bounds = planner.bounds

                    // West/north gives the top-left tile and east/south the bottom-right one.
                    // These corners only feed lastBounds and the listener; the tiles actually
                    // fetched come from getPage.
                    val topLeft = planner.projection.lonLatToTile(
                        bounds.west,
                        bounds.north,
                        zoom,
                        planner.tileSize,
                        PointL()
                    )
                    val topLeftTileX = topLeft.x
                    val topLeftTileY = topLeft.y

                    val bottomRight = planner.projection.lonLatToTile(
                        bounds.east, bounds.south,
                        zoom,
                        planner.tileSize,
                        PointL()
                    )
                    val bottomRightTileX = bottomRight.x
                    val bottomRightTileY = bottomRight.y

                    // Notify for the planned area
                    lastBounds = TileBounds(
                        zoom,
                        topLeftTileX,
                        bottomRightTileX,
                        topLeftTileY,
                        bottomRightTileY
                    )
                    // The listener takes minX, minY, maxX, maxY, while TileBounds above takes
                    // minX, maxX, minY, maxY.
                    listener?.onBoundsPlanned(
                        zoom,
                        topLeftTileX,
                        topLeftTileY,
                        bottomRightTileX,
                        bottomRightTileY
                    )

                    for (tile in planner.getPage(zoom, pageSize)) {
                        if (isCancelled) break@out
                        downloadTile(mapLayer, tile.x, tile.y, tile.zoom)
                    }
                }

                // shutdown lets queued jobs finish. The wait then repeats in 25-second slices with
                // no upper limit, logging each timeout.
                executor?.run {
                    shutdown()
                    while (true) {
                        if (this.awaitTermination(25, TimeUnit.SECONDS)) break
                        ErrorLog.logMessage("await termination...")
                    }
                }

                // With 100 planned, 90 processed, 8 skipped and 2 failed, 98 < 100 gives an
                // unfinished pass.
                val finished = totalCount <= processedCount + skippedCount

                // retryCount is 3 or 0 and counter rises after each pass, so there are at most
                // four passes: retries follow counters 0, 1 and 2.
                shouldRestart = restartOnFailure && !finished && counter < retryCount
                if (shouldRestart) {
                    executor = createNewThreadPoolExecutor(threadCount)
                    // Resetting delay restarts the speed and remaining-time figures for the new
                    // pass.
                    delay = System.currentTimeMillis()
                    val num = processedCount + skippedCount
                    taskService.reportProgress(
                        this@CacheMapAlongTrackTask,
                        num,
                        appContext.getString(
                            CommonStrings.restarting
                        )
                    )
                }

                counter++
            }

            val store = BulkDownloadStore.getInstance(appContext)
            // Last-pass counters are stored, with a cancelled message or null.
            store.updateProgress(
                appContext,
                totalTiles,
                if (isCancelled) appContext.getString(StringIds.cancelled) else null,
                mapLayer,
                zoomLevel,
                maxZoom,
                totalCount,
                processedCount,
                skippedCount,
                downloadedCount,
                bytesWritten
            )

            state = TaskState.Finished
            notifyCompletion()
        } catch (e: Exception) {
            ErrorLog.logException(e)
            // shutdownNow interrupts running jobs. The task is still marked finished, and
            // notifyCompletion picks the result text from the counters.
            executor?.shutdownNow()
            state = TaskState.Finished
            notifyCompletion()
        }
    }

    /**
     * Resets the counters and the cancelled flag.
     */
    override fun execute() {
        totalCount = 0
        processedCount = 0
        skippedCount = 0
        downloadedCount = 0
        speed = 0.0

        // Clearing the flag lets a cancelled task be run again.
        isCancelled = false
    }

    /**
     * Returns a short description (name) of the task.
     */
    override fun getDescription(ctx: Context): String {
        // Built as the cache-map text followed by the route or track word in parentheses.
        val sb = StringBuilder()
        sb.append(ctx.getString(StringIds.cacheMap))
        sb.append(" (")
        when (type) {
            TrackType.Route -> sb.append(ctx.getString(CommonStrings.route))
            TrackType.Track -> sb.append(ctx.getString(CommonStrings.track))
            else -> {}
        }
        sb.append(")")

        return sb.toString()
    }

    companion object {

        /**
         * Check if a tile needs to be downloaded.
         * @param task Current task
         * @param mapLayer The map layer
         * @param x tilex
         * @param y tiley
         * @param zoom zoom
         * @param inDb false if only a check in the file system should be done
         * @param file If not in db, the file to check.
         */
        private fun needsDownload(
            task: CacheMapAlongTrackTask,
            mapLayer: TiledMapLayer,
            x: Long,
            y: Long,
            zoom: Int,
            inDb: Boolean,
            file: File?
        ): Boolean {
            // This filter comes first, so a tile it rejects is skipped even when forceDownload is
            // set.
            if (!task.sizeEstimator.shouldDownload(mapLayer, x, y, zoom)) {
                return false
            }
            if (task.forceDownload) {
                return true
            }

            // With inDb set but no database, the check falls through to the file test; a null file
            // always means a download.
            if (inDb) {
                val db = mapLayer.database
                if (db != null) {
                    return !task.cacheDb.hasTile(
                        db,
                        x,
                        y,
                        zoom
                    )
                }
            }
            if (file == null) return true

            return !file.exists()
        }
    }
}
