/*
 * Queues tile loads on a thread pool and tracks each job by its tile url in pendingJobs, so a url
 * is queued at most once at a time. loadTile wraps a TileLoadTask in an MtFutureTask, passes this
 * instance to the task and submits the job. cancelAll cancels and forgets all pending jobs and can
 * create a new pool. shutdown stops the pool for good, after which loadTile submits nothing.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.logExceptionWithTag
import java.io.File
import java.util.ConcurrentModificationException
import java.util.LinkedHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

/**
 * Loads tiles using a thread pool.
 */
class TileCallback(
    ctx: Context,
    private val config: CachingMapTileProvider.Config,
    private val memCache: TileCache,
    private val poolSize: Int
) : TileFileCache(
    config.appCacheRoot, config.sdCardCacheRoot
) {

    private var cancelling = false
    private var paused = false
    private val pendingJobs: MutableMap<String?, MtFutureTask> = LinkedHashMap()
    private val appContext: Context
    private var executor: ThreadPoolExecutor? = null
    private val packageName: String

    init {
        appContext = ctx.applicationContext
        executor = createExecutor()
        packageName = ctx.packageName
        // This system property affects the whole process and turns off persistent
        // HttpURLConnection connections.
        System.setProperty("http.keepAlive", "false")
    }

    /**
     * cancelAll calls this again when it restarts the pool.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        return ThreadPools.createDiscardOldestPool(4, poolSize, 8L).apply {
            // As DiscardOldestPolicy, but the dropped job also leaves pendingJobs, so its tile can
            // be queued again.
            rejectedExecutionHandler = RejectedExecutionHandler { r, pool ->
                if (!pool.isShutdown) {
                    (pool.queue.poll() as? MtFutureTask)?.let { removeJob(it.getTask().getRequest()) }
                    pool.execute(r)
                }
            }
        }
    }

    /**
     * @return the currently pending tile-jobs
     */
    fun getPendingJobs(): Collection<MtFutureTask> {
        // LinkedHashMap.values is a live view, not a copy, and it iterates in insertion order.
        return pendingJobs.values
    }

    /**
     * @return the count of the currently pending tile-jobs
     */
    val pendingCount: Int
        get() = pendingJobs.size

    /**
     * Clears the memory cache and reports [TileLoadCallback.LoadResult.LoadFail] for the tile.
     */
    fun onTileLoadFailed(tile: TileRequest) {
        memCache.clear()
        config.tileLoadCallback.onRetrieved(TileLoadCallback.LoadResult.LoadFail, tile)
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun cacheTile(tile: TileRequest, bmp: TileResult) {
        memCache.put(tile.url, bmp)
    }

    /**
     * Removes the pending job of the given tile.
     *
     * @param tile - the tile whose job is removed.
     */
    fun removeJob(tile: TileRequest) {
        // Locks the map because removal can happen on a pool thread.
        synchronized(pendingJobs) { pendingJobs.remove(tile.url) }
    }

    fun loadTile(tile: TileRequest, callback: TileLoadCallback) {
        // New requests are dropped while cancelAll runs, and a url that already has a pending job
        // is not queued again.
        if (cancelling) return
        synchronized(pendingJobs) {
            if (pendingJobs.containsKey(tile.url)) return
            try {
                val tlt: MtFutureTask = MtFutureTask(TileLoadTask(appContext, this, tile))
                // The job is recorded before submit, and a rejected submit removes the entry again,
                // so a later call can try again.
                pendingJobs[tile.url] = tlt
                executor?.submit(tlt)
            } catch (ree: RejectedExecutionException) {
                pendingJobs.remove(tile.url)
                logExceptionWithTag(ree)
                return
            }
        }
    }

    fun notifyListener(msg: TileLoadCallback.LoadResult, tile: TileRequest) {
        config.tileLoadCallback.onRetrieved(msg, tile)
    }

    // The forms in which TileLoadTask reports to this instance.

    fun onTileLoaded(tile: TileRequest, result: TileResult) = cacheTile(tile, result)

    fun onLoadResult(msg: TileLoadCallback.LoadResult, tile: TileRequest) = notifyListener(msg, tile)

    fun onOutOfMemory(tile: TileRequest) = onTileLoadFailed(tile)

    fun onLoadFinished(tile: TileRequest) = removeJob(tile)

    fun cacheFileFor(tile: TileRequest): File? = getCacheFile(tile)

    fun internalCacheDir(): File = getAppCacheRoot()

    fun externalCacheDir(): File = getSdcardRoot()

    /**
     * @return `true` while [cancelAll] runs.
     */
    fun isCancelled(): Boolean = cancelling

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    // The forms in which the tile providers (MemoryBackedTileCache, CachingMapTileProvider) call this instance.

    /** Queues the tile unless this instance is paused. */
    fun requestTile(tile: TileRequest, callback: TileLoadCallback) {
        if (!paused) loadTile(tile, callback)
    }

    /** Drops the pending jobs of other zoom levels than [zoom]. */
    fun onZoomChanged(x: Long, y: Long, zoom: Int) {
        synchronized(pendingJobs) {
            val it = pendingJobs.values.iterator()
            while (it.hasNext()) {
                val job = it.next()
                if (job.getTask().getRequest().zoom != zoom) {
                    job.cancel(false)
                    executor?.remove(job)
                    it.remove()
                }
            }
        }
    }

    fun release() = cancelAll(true)

    fun getPendingTiles(): MutableCollection<TileRequest> =
        synchronized(pendingJobs) { pendingJobs.values.mapTo(ArrayList()) { it.getTask().getRequest() } }

    fun getPendingRequestsCount(): Int = pendingCount

    /** Pauses (and cancels the pending jobs) or resumes this instance. */
    fun setSuspended(suspended: Boolean) {
        setPaused(suspended)
        if (suspended) cancelAll(true)
    }

    /** An enabled provider loads no more tiles through this instance. */
    fun setEnabled(enabled: Boolean) = setSuspended(enabled)

    fun shutdown() {
        executor?.let {
            // shutdownNow interrupts running tasks and drops queued ones, and purge removes
            // cancelled tasks from the queue.
            it.shutdownNow()
            it.purge()
        }
        executor = null
    }

    fun cancelAll(restart: Boolean) {
        if (executor == null) return
        try {
            cancelling = true
            synchronized(pendingJobs) {
                val it: MutableIterator<MtFutureTask> = pendingJobs.values.iterator()
                try {
                    while (it.hasNext()) {
                        val tlt: MtFutureTask = it.next()
                        // cancel(false) lets running tasks finish without interruption, and remove
                        // takes queued ones out of the executor.
                        tlt.cancel(false)
                        executor?.remove(tlt)
                    }
                } catch (cme: ConcurrentModificationException) {
                    logExceptionWithTag(cme)
                }
                pendingJobs.clear()
            }
            executor?.purge()
            if (restart) {
                executor?.shutdown()
                executor = createExecutor()
            }
        } finally {
            // The finally block resets the flag so that loadTile accepts work again even if an
            // exception escapes.
            cancelling = false
        }
    }

    companion object
}
