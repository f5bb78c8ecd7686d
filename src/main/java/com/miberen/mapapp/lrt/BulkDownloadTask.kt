/*
 * Downloads or renders every map tile of a bounding box across a range of zoom levels, for the
 * base layer and also for its parent layer when it has one. run walks the tiles with a radial
 * TileWalker and asks needsDownload about each one. Tiles that are needed are submitted as jobs to
 * a thread pool, and those jobs report back through onTileDownloaded and onTileFailed. The
 * counters, pendingTasks and bytesWritten are touched both by the walk and by those callbacks. If
 * a pass ends short of totalCount and retrying is allowed, the whole walk runs again with fresh
 * counters. The last pass saves or deletes the BulkDownloadStore record and calls
 * notifyCompletion.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.util.DeviceUtils
import app.util.DistanceFormatter
import app.util.DownloadNotification
import app.util.ErrorLog
import app.util.FileUtils
import app.util.TileWalker
import app.util.UnitFormatter
import app.bulkdownload.BulkDownloadStore
import com.miberen.mapapp.CachedMapsListActivity
import com.miberen.mapapp.MapFileStorage
import com.miberen.mapapp.MapTile
import com.miberen.mapapp.MbTilesStore
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.SecondaryCache
import com.miberen.mapapp.StringFormatter
import com.miberen.mapapp.TileDownloadTask3
import com.miberen.mapapp.TileRenderTask
import com.miberen.mapapp.TileRequest
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import res.CommonStrings
import java.io.File
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Task to download tiles to a given zoom level.
 *
 * @param baseMapLayer tiled map layer to get the tile images from.
 * @param bbox The area to calculate the number of tiles.
 * @param zoomLevel the zoom level to start with.
 * @param maxZoom till which zoom level do we go finally?
 */
class BulkDownloadTask(
    activity: Activity, val baseMapLayer: TiledMapLayer, private val bbox: BoundingBox,
    override val zoomLevel: Int,
    override val maxZoom: Int, private val overlap: Float, private val sizeLimit: Long
) : CacheMapLongRunningTask(activity, CLASS_TAG), TileDownloadTask3.TileDownloadListener, DownloadNotification.Callback {

    /**
     * When true, needsDownload accepts every in-bounds tile whether or not it is already cached;
     * nothing in this class sets it to true.
     */
    private var overwrite: Boolean = false

    /**
     * Expected number of tiles handled in one pass; run doubles the walker's count when a parent
     * layer exists, because each tile is then handled once per layer.
     */
    override var totalCount: Long = 0L
    override var processedCount: Long = 0L
    override var skippedCount: Long = 0L
    override var downloadedCount: Long = 0L
    /**
     * Bytes counted as stored, including tiles skipped because they already exist; file sizes are
     * rounded up to the filesystem block, while database tiles count their raw size.
     */
    override var bytesWritten: Long = 0L
    /**
     * updateProgress sends at most one report per second; execute resets this to 0 so the first
     * report is never throttled.
     */
    private var lastProgressTime = 0L

    private var statusText: String? = null

    override var speed: Double = 0.0

    private var taskListener: Listener? = null

    private var lastTile: TileBounds? = null
    override var lastBounds: TileBounds?
        get() = lastTile
        set(tileBounds) {
            this.lastTile = tileBounds
        }

    override var listener: Listener?
        get() = taskListener
        set(listener) {
            this.taskListener = listener
        }

    /**
     * A new pool is created at the start of each pass, and onFinished shuts it down.
     */
    private var executor: ExecutorService? = null
    private val timeFormatter = DistanceFormatter()
    private val sizeEstimator = TileSizeEstimator()

    /**
     * Futures of submitted tile jobs, so that cancel can interrupt them; each entry is removed
     * when its job reports back.
     */
    private val pendingTasks = HashMap<TileRequest, Future<*>>()
    private val cacheDb = MbTilesStore()
    private val cacheDir: File = MapFileStorage.getRootStorageDir(appContext)
    private val blockSize = FileUtils.getBlockSize(cacheDir)
    private val notifier: DownloadNotification? = DownloadNotification(activity, this)
    private val secondaryCache: SecondaryCache? = baseMapLayer.createCacheStorage(activity)
    /**
     * A layer with secondary cache storage renders its tiles through TileRenderTask on one thread;
     * any other layer downloads with TileDownloadTask3 on five threads.
     */
    private val threadCount = secondaryCache?.let { 1 } ?: 5

    init {
        val intent = Intent(appContext, CachedMapsListActivity::class.java)
        // Tapping the notification opens the cached maps list; FLAG_ONE_SHOT lets the intent be
        // used only once.
        contentIntent = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            DeviceUtils.withTranslucentNavFlag(PendingIntent.FLAG_ONE_SHOT)
        )
    }


    override val totalTiles: Long
        get() = sizeLimit

    /**
     * Called from every tile callback, so the one-second throttle keeps the task service from
     * being flooded. The text shows the elapsed time once more than 100 tiles are processed and
     * over a minute has passed, for example 150 tiles after 90 s; otherwise it shows the
     * awaiting-termination text after cancel, and otherwise the HTML tile counts.
     */
    private fun updateProgress() {
        ErrorLog.logDebug("checkUpdateProgress")
        val now = System.currentTimeMillis()
        if (now - lastProgressTime < 1000) return

        val duration = System.currentTimeMillis() - this.delay
        val durationText = if (processedCount > 100 && duration > 60 * 1000) {
            UnitFormatter.formatDuration(duration, timeFormatter).format(appContext)
        } else if (state == TaskState.AwaitingTermination) {
            appContext.getString(CommonStrings.awaitingTermination)
        } else {
            StringFormatter.fromHtml(
                appContext.getString(
                    ResourceIdBlockE.tileProgress,
                    processedCount,
                    skippedCount,
                    downloadedCount
                )
            )
        }

        // Failed tiles are counted in downloadedCount, so they do not move the reported progress.
        val progressVal = processedCount + skippedCount

        // Bytes per second since delay, the pass start time; for example, 3,000,000 bytes after 60
        // s gives 50,000. The max keeps the divisor at least one second, so a report made right
        // after the start does not divide by zero.
        speed = bytesWritten.toDouble() / kotlin.math.max(1.0, (System.currentTimeMillis() - this.delay) / 1000.0)
        taskService.reportProgress(this, progressVal, durationText)

        lastProgressTime = now
    }

    /**
     * Saves this run's layer, zoom range, counters and status text into the store.
     */
    private fun reportTo(d: BulkDownloadStore) {
        d.updateProgress(
            appContext,
            this.totalTiles,
            this.statusText,
            this.baseMapLayer,
            this.zoomLevel,
            this.maxZoom,
            this.totalCount,
            this.processedCount,
            this.skippedCount,
            this.downloadedCount,
            this.bytesWritten,
        )
    }

    /**
     * A failure is not counted as processed, so it can leave the finished check in onFinished
     * false and lead to a retry pass.
     */
    @Synchronized
    override fun onTileFailed(tile: TileRequest) {
        this.pendingTasks.remove(tile)
        downloadedCount = downloadedCount + 1

        listener?.onTileDone(tile.tileX, tile.tileY, tile.zoom)
        updateProgress()
    }

    @Synchronized
    override fun onTileDownloaded(tile: TileRequest, bytes: Int, sourceInt: Int) {
        this.pendingTasks.remove(tile)
        processedCount = processedCount + 1

        val isDbCache = tile.tiledMapLayer.database != null
        // With a 4096-byte block, a 5,000-byte file tile adds 8,192, while the same tile stored in
        // a database adds 5,000.
        bytesWritten += if (isDbCache) {
            bytes.toLong()
        } else {
            sizeEstimator.roundUpToBlock(blockSize, bytes.toLong())
        }

        val f = if (!isDbCache) {
            tile.resolveFile(cacheDir)
        } else {
            null
        }

        // Only file caches can supply a path; database tiles and files that are missing on disk
        // report null.
        val path = if (f != null && f.exists()) f.absolutePath else null
        listener?.onTileSaved(tile.tileX, tile.tileY, tile.zoom, path)

        updateProgress()
    }

    @Synchronized
    override fun cancel() {
        // The flag is set before the futures are cancelled, so onTile stops submitting new jobs
        // while running ones are interrupted through cancel(true).
        this.cancelled = true
        state = TaskState.AwaitingTermination

        this.taskService.reportProgress(this, processedCount + skippedCount, appContext.getString(CommonStrings.awaitingTermination))
        synchronized(this.pendingTasks) {
            for (task in this.pendingTasks.values) {
                task.cancel(true)
            }
            this.pendingTasks.clear()
        }

        super.cancel()
    }

    override fun onStop() {
    }

    override fun onStart() {
        statusText = appContext.getString(ResourceIdBlockE.statusInterrupted)
        cancelled = true
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIdBlockE.bulkDownload) + " " + baseMapLayer.getLocalizedName(ctx)
    }

    /**
     * Does all the work on the calling thread: shows the notification, counts tiles, then runs
     * passes until onFinished clears retry. The finally block always dismisses the notification
     * and leaves the state at Idle, even after onFinished has set Finished or run has thrown.
     */
    override fun run() {
        try {
            notifier?.show()

            state = TaskState.Running

            // Calc the expected number of tiles...
            val tileWalker = TileWalker(TileWalker.TraversalOrder.RADIAL, baseMapLayer.projection)
            val tileCount = tileWalker.countTiles(this.bbox, zoomLevel, maxZoom, baseMapLayer.tileSizePx)
            // For example, 500 tiles with a parent layer gives 1,000.
            this.totalCount = if (this.baseMapLayer.parent != null) tileCount * 2 else tileCount

            taskService.reportStart(this, this.totalCount)

            // Start time used by updateProgress for speed and duration.
            delay = System.currentTimeMillis()

            // Because this is a do-while loop, at least one pass runs whatever this flag is; after
            // each pass, onFinished decides whether another one follows.
            var retry = isRestartOnFailure
            var tries = 0
            do {
                this.executor =
                    createNewThreadPoolExecutor(threadCount, 60L)
                // Only the per-pass counters are reset here; bytesWritten and tries carry over
                // from one pass to the next.
                processedCount = 0
                skippedCount = 0
                downloadedCount = 0
                tileWalker.traverse(
                    bbox, zoomLevel, maxZoom,
                    object : TileWalker.TileVisitor {

                        override fun onRowBounds(row: Int, row16_1: Long, col1: Long, row16_2: Long, col2: Long) {
                            lastBounds = TileBounds(row, row16_1, col1, row16_2, col2)
                            listener?.onBoundsPlanned(row, row16_1, row16_2, col1, col2)
                        }

                        override fun onTile(tileX: Long, tileY: Long, zoom: Int) {
                            ErrorLog.logDebug("nextTile")
                            // Cancellation is checked for each tile, so the walk still runs to its
                            // end but submits nothing more.
                            if (!isCancelled) {

                                downloadLayerTile(baseMapLayer, tileX, tileY, zoom)

                                baseMapLayer.parent?.let {
                                    downloadLayerTile(it, tileX, tileY, zoom)
                                }
                            }
                        }

                        private fun downloadLayerTile(
                            layer: TiledMapLayer,
                            tileX: Long,
                            tileY: Long,
                            zoom: Int
                        ) {
                            val fileRel = layer.getTileCacheFile(tileX, tileY, zoom)
                            // A tile with no cache file name is neither fetched nor counted as
                            // skipped.
                            if (fileRel != null) {
                                val useDb = layer.database != null

                                val f = if (!useDb) File(cacheDir, fileRel) else null

                                if (needsDownload(this@BulkDownloadTask, layer, tileX, tileY, zoom, useDb, f)) {
                                    val t = TileRequest(layer, tileX, tileY, zoom)

                                    val tdt = secondaryCache?.let {
                                        TileRenderTask(t, cacheDir, it, this@BulkDownloadTask)
                                    }
                                        ?: TileDownloadTask3(t, cacheDir, this@BulkDownloadTask)

                                    try {
                                        // under the task's lock, as cancel and the tile callbacks
                                        synchronized(this@BulkDownloadTask) {
                                            executor?.submit(tdt)?.let {
                                                pendingTasks.put(t, it)
                                            }
                                        }

                                        listener?.onTileProgress(tileX, tileY, zoom)
                                    } catch (e: Exception) {
                                        ErrorLog.logException(e)
                                    } catch (eom: OutOfMemoryError) {
                                        ErrorLog.logException(eom)
                                        System.gc()
                                    }
                                } else {
                                    // For file caches, a skipped tile still adds its on-disk size,
                                    // rounded to the block, so bytesWritten covers the whole area;
                                    // database tiles add nothing here.
                                    skippedCount++

                                    val path = f?.let {
                                        bytesWritten += sizeEstimator.roundUpToBlock(blockSize, it.length())
                                        it.absolutePath
                                    }
                                    listener?.onTileSaved(tileX, tileY, zoom, path)
                                }
                            }
                        }

                        override fun isCancelled(): Boolean = this@BulkDownloadTask.isCancelled

                        // Blocks until every submitted job has ended, waiting 60 s at a time and
                        // logging each wait that times out.
                        override fun onFinished() {
                            ++tries
                            executor?.let { es ->
                                es.shutdown()
                                while (!es.awaitTermination(60, TimeUnit.SECONDS)) {
                                    ErrorLog.logDebug("awaiting termination...")
                                }
                            }

                            // For example, with totalCount 1,000, 950 processed and 40 skipped
                            // make 990, so the pass is not finished; it repeats if the task is not
                            // cancelled and tries is below retryCount.
                            val finished = this@BulkDownloadTask.totalCount <= processedCount + skippedCount
                            retry = !isCancelled && !finished && tries < retryCount

                            if (retry) {
                                delay = System.currentTimeMillis()

                                taskService.reportProgress(
                                    this@BulkDownloadTask,
                                    processedCount + skippedCount,
                                    appContext.getString(CommonStrings.retrying)
                                )
                            } else {
                                state = TaskState.Finished

                                val d = BulkDownloadStore.getInstance(appContext)
                                this@BulkDownloadTask.statusText =
                                    if (isCancelled) appContext.getString(ResourceIdBlockE.cancelled) else null

                                if (isCancelled) {
                                    // A cancel with fewer than 100 handled tiles drops the store
                                    // record; a later cancel keeps the partial progress.
                                    if (processedCount + skippedCount < 100) {
                                        d.delete(totalTiles)
                                    } else {
                                        reportTo(d)
                                    }
                                } else {
                                    reportTo(d)
                                }

                                notifyCompletion()
                            }
                        }
                    }
                )
            } while (retry)
        } finally {
            notifier?.dismiss()
            state = TaskState.Idle
        }
    }

    /**
     * The bounds check comes first, so out-of-bounds tiles are never fetched even when overwrite
     * is set. Database layers ask the MBTiles store whether the tile exists. A file layer, or a
     * database layer whose database is null by this point, falls back to checking whether the file
     * exists, and a null file counts as needed.
     */
    private fun needsDownload(
        task: BulkDownloadTask,
        layer: TiledMapLayer,
        tileX: Long,
        tileY: Long,
        zoom: Int,
        isDbCache: Boolean,
        f: File?
    ): Boolean {
        if (!task.sizeEstimator.shouldDownload(layer, tileX, tileY, zoom)) {
            return false
        } else if (task.overwrite) {
            return true
        } else if (isDbCache) {
            layer.database?.let {
                return !task.cacheDb.hasTile(it, tileX, tileY, zoom)
            }
        }
        return f == null || !f.exists()
    }

    /**
     * Clears the counters and the cancelled flag before a new run; bytesWritten is not reset.
     */
    override fun execute() {
        this.totalCount = 0
        this.processedCount = 0
        this.skippedCount = 0
        this.downloadedCount = 0
        this.lastProgressTime = 0
        this.speed = 0.0
        this.cancelled = false
    }

    /**
     * Sets the interrupted status text and marks the task cancelled, the same as onStart.
     */
    fun onPrepare() {
        this.statusText = appContext.getString(ResourceIdBlockE.statusInterrupted)
        this.cancelled = true
    }

    companion object {

        private val CLASS_TAG = BulkDownloadTask::class.java.name
        /** get the class tag for this task class. */
        fun getTag(): String {
            return CLASS_TAG
        }
    }
}
