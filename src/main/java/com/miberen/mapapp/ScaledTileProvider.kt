/*
 * Runs tile downloads on a bounded thread pool and records each submitted task by tile URL, so a
 * URL already pending is not queued twice and queued work can be cancelled. requestTile wraps a
 * request in a TileDownloadTask inside an MtFutureTask; removePending drops the entry and
 * deliverResult forwards results to the callback. A zoom change, suspension, release or
 * thread-count change cancels the pending tasks. While stopPendingRequests runs, the stopped flag
 * makes requests, removals and deliveries return early.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.ErrorLog
import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ScaledTileProvider(
    ctx: Context,
    memCache: TileMemoryCache,
    sdcardRoot: File,
    appCacheRoot: File,
    private val maxThreads: Int,
    numberOfThreads: Int
) : TileFileCache(appCacheRoot, sdcardRoot) {

    /**
     * Keyed by tile URL, so a second request for a URL still listed here is ignored.
     */
    private val pendingTiles = LinkedHashMap<String?, MtFutureTask>()
    private var executor: ThreadPoolExecutor?
    private val appContext: Context = ctx.applicationContext
    private val memCache = memCache

    private var numberOfThreads = 0

    /**
     * -1 means no zoom seen yet, so the first onProgress call never cancels.
     */
    private var lastZoom = -1

    /**
     * True only inside stopPendingRequests; its finally block resets it.
     */
    private var stopped: Boolean = false

    init {
        this.numberOfThreads = numberOfThreads
        this.executor = createExecutor(numberOfThreads)
    }

    /**
     * With maxThreads 4, at most 4 tasks run and 8 wait in the queue; the 13th concurrent submit
     * throws RejectedExecutionException. Threads beyond the core count exit after 45 idle seconds.
     */
    private fun createExecutor(numberOfThreads: Int): ThreadPoolExecutor {
        ErrorLog.logMessage("createThreadPoolExecutor: numberOfThreads -> $numberOfThreads")
        return ThreadPoolExecutor(
            numberOfThreads,
            maxThreads,
            45,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(maxThreads * 2),
            { newThread(it) },
            ThreadPoolExecutor.AbortPolicy()
        )
    }

    private fun submitTile(tile: TileRequest, callback: TileLoadCallback) {
        // A null cache file drops the tile with no callback.
        val file = getCacheFile(tile) ?: return
        val mapTileRunner =  TileDownloadTask(appContext, this, tile, file, callback)
        val mtft = MtFutureTask(mapTileRunner)
        try {
            executor?.submit(mtft)
            // Recorded only after submit returns, so a rejected task leaves no entry and its URL
            // can be requested again.
            pendingTiles[tile.url] = mtft
        } catch (e: RejectedExecutionException) {
            ErrorLog.logException(e)
        }
    }

    fun getNumberOfThreads(): Int = numberOfThreads

    // The forms in which CachingMapTileProvider calls this instance.

    /** While suspended, new tile requests are dropped; suspending cancels the pending ones. */
    var isSuspended: Boolean = false
        set(value) {
            field = value
            if (value) stopPendingRequests(true)
        }

    fun loadTile(tile: TileRequest, callback: TileLoadCallback) {
        if (!isSuspended) requestTile(tile, callback)
    }

    /**
     * x and y land in onProgress's done and total parameters, which it ignores; only zoom matters.
     */
    fun onZoomChanged(x: Long, y: Long, zoom: Int) = onProgress(x, y, zoom)

    fun release() = stopPendingRequests(true)

    fun getPendingTiles(): Collection<TileRequest> =
        synchronized(this) { pendingTiles.values.map { it.getTask().getRequest() } }

    val pendingRequestsCount: Int
        get() = pendingCount

    @Synchronized
    private fun cancelPending() {
        try {
            try {
                for (mtft in pendingTiles.values) {
                    // cancel(false) lets an already running download finish; remove takes a
                    // not-yet-started task out of the queue.
                    mtft.cancel(false)
                    executor?.remove(mtft)
                }
            } catch (e: ConcurrentModificationException) {
                ErrorLog.logException(e)
            }

            pendingTiles.clear()
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    override fun onProgress(done: Long, total: Long, zoom: Int) {
        // Any change from the last zoom cancels every pending tile: 12 then 13 cancels, 13 again
        // does not.
        if (lastZoom != -1 && lastZoom != zoom) {
            cancelPending()
        }
        lastZoom = zoom
    }

    val pendingTileFutures: Collection<MtFutureTask>
        get() = pendingTiles.values

    val pendingCount: Int
        get() = pendingTiles.size


    fun removePending(tile: TileRequest) {
        // The stopped check comes before taking the lock, so a call during stopPendingRequests
        // returns at once instead of waiting.
        if (stopped) return
        synchronized(this) {
            pendingTiles.remove(tile.url)
        }
    }

    @Synchronized
    fun requestTile(tile: TileRequest, callback: TileLoadCallback) {
        if (stopped) return
        if (pendingTiles.containsKey(tile.url)) return
        submitTile(tile, callback)
    }

    fun deliverResult(callback: TileLoadCallback, msg: TileLoadCallback.LoadResult, tile: TileRequest) {
        if (stopped) return

        callback.onRetrieved(msg, tile)
    }

    fun setNumberOfThreads(threads: Int) {
        // Pending tasks are cancelled first, then the old pool stops taking work while running
        // tasks finish, and a new pool is built with the new core size.
        if (threads != numberOfThreads) {
            stopPendingRequests(false)
            numberOfThreads = threads
            executor?.shutdown()
            executor = createExecutor(numberOfThreads)
        }
    }

    @Synchronized
    fun shutdown() {
        executor?.apply {
            shutdownNow()
            purge()
        }
        // With executor null, requests submit nothing until setNumberOfThreads or
        // stopPendingRequests(true) builds a new pool.
        executor = null
    }

    @Synchronized
    fun stopPendingRequests(restart: Boolean) {
        ErrorLog.logMessage("MapTileRenderExecutor#stopPendingRequests: restart=$restart")
        try {
            stopped = true
            try {
                for (mtft in pendingTiles.values) {
                    mtft.cancel(false)
                    executor?.remove(mtft)
                }
            } catch (e: ConcurrentModificationException) {
                ErrorLog.logException(e)
            }

            pendingTiles.clear()
            // purge removes cancelled tasks still sitting in the queue.
            executor?.purge()

            if (restart) {
                executor?.shutdown()
                executor = createExecutor(numberOfThreads)
            }
        } finally {
            stopped = false
        }
    }

    companion object {
        private fun newThread(runnable: Runnable): Thread {
            return Thread(runnable)
        }
    }


}
