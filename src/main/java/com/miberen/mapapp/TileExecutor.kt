/*
 * Runs tile downloads on a thread pool and keeps at most one pending task per tile URL. loadTile
 * wraps a request in a TileDownloadTask2 inside an MtFutureTask, submits it and records it in
 * pendingTasks. The download task then uses putTile, deliverResult and removeTask. The cancelled
 * flag is true only while cancelAll runs, and during that time removals and result deliveries are
 * suppressed.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.ErrorLog
import util.SslContexts
import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.SSLContext

class TileExecutor(
    ctx: Context,
    private val memCache: TileCache,
    sdcardRoot: File,
    appCacheRoot: File,
    private val maxThreads: Int
) : TileFileCache(appCacheRoot, sdcardRoot) {

    private var cancelled: Boolean = false
    private val pendingTasks = LinkedHashMap<String, MtFutureTask>()
    private var executor: ThreadPoolExecutor? = createExecutor()
    override val pendingCount: Int
        get() = pendingTasks.size
    
    val packageName = ctx.packageName

    init {
        // http.keepAlive is a process-wide system property, so setting it to false turns off
        // connection reuse for every URL connection in the app, not just tile downloads.
        System.setProperty("http.keepAlive", "false")
    }

    /** Lazy init of SSL Context. */
    val sslContext: SSLContext by lazy { SslContexts.create() }

    /**
     * The pool starts with 4 core threads and can grow to maxThreads. It is built once at
     * construction and again by cancelAll when recreateExecutor is true.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        return ThreadPools.createDiscardPool(
            coreThreadCount = 4,
            maxThreadCount = maxThreads,
            keepAliveDefault = 8
        ).apply {
            // a full pool throws instead of dropping the task, so loadTile records no task that never runs
            rejectedExecutionHandler = ThreadPoolExecutor.AbortPolicy()
        }
    }
    
    override fun getPendingTasks(): Collection<MtFutureTask> {
        return pendingTasks.values
    }

    fun putTile(tile: TileRequest, bmp: TileResult) {
        memCache.put(tile.url, bmp)
    }

    fun removeTask(tile: TileRequest) {
        // Skipped while cancelAll is iterating and clearing pendingTasks, because cancelAll drops
        // every entry itself afterwards.
        if (!cancelled) {
            synchronized(this) {
                pendingTasks.remove(tile.url)
            }
        }
    }

    @Synchronized
    override fun loadTile(tile: TileRequest, callback: TileLoadCallback) {
        if (cancelled) return

        // A URL that is already pending is ignored, so repeated requests for one tile become a
        // single download until removeTask drops the entry.
        if (pendingTasks.containsKey(tile.url)) return

        try {
            // Requests without a key are dropped. The task is recorded only after submit returns,
            // so a rejected submission leaves no entry behind.
            tile.key?.let {
                val ft = MtFutureTask(TileDownloadTask2(this, tile, callback))
                (executor ?: return).submit(ft)
                pendingTasks[tile.url] = ft
            }
        } catch (e: RejectedExecutionException) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    fun deliverResult(callback: TileLoadCallback, msg: TileLoadCallback.LoadResult, tile: TileRequest) {
        if (!cancelled) callback.onRetrieved(msg, tile)
    }

    @Synchronized
    override fun shutdown() {
        executor?.let {
            it.shutdownNow()
            it.purge()
            executor = null
        }
    }

    @Synchronized
    override fun cancelAll(recreateExecutor: Boolean) {
        // After shutdown the executor is null, so cancelAll then does nothing and never recreates
        // the pool.
        if (executor == null) return

        try {
            cancelled = true
            try {
                for (task in pendingTasks.values) {
                    // cancel(false) lets tasks that are already running finish. remove takes
                    // still-queued tasks out of the pool's queue so they never start.
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (e: ConcurrentModificationException) {
                ErrorLog.logExceptionWithTag(e)
            }

            pendingTasks.clear()
            executor?.purge()
            if (recreateExecutor) {
                executor?.shutdown()
                executor = createExecutor()
            }
        } finally {
            // Reset in finally so that a failure during cancellation does not leave loadTile
            // permanently refusing new requests.
            cancelled = false
        }
    }

    companion object
}
