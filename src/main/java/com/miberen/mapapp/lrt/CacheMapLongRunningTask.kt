package com.miberen.mapapp.lrt

import android.app.Activity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.StringIds
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Cache the map tiles as defined by the parameters.
 */
abstract class CacheMapLongRunningTask(startingActivity: Activity, id: String): LongRunningTask(startingActivity, id) {

    interface Listener {
        fun onBoundsPlanned(zoom: Int, minX: Long, minY: Long, maxX: Long, maxY: Long)

        fun onTileDone(tileX: Long, tileY: Long, zoom: Int)

        fun onTileProgress(tileX: Long, tileY: Long, zoom: Int)

        fun onTileSaved(tileX: Long, tileY: Long, zoom: Int, filePath: String?)
    }

    open var listener: Listener? = null

    abstract val totalTiles: Long

    /** Row id of the bulk download this task fills (-1: a new one); the subclasses hold it as [totalTiles]. */
    val bulkDownloadId: Long
        get() = totalTiles

    /**
     * Returns the start zoom level.
     */
    abstract val zoomLevel: Int

    /**
     * Returns the max. zoomlevel.
     */
    abstract val maxZoom: Int

    /**
     * The number of processed tiles.
     */
    abstract val processedCount: Long

    /**
     * Returns the number of failed tiles.
     */
    abstract val downloadedCount: Long

    /**
     * Returns the total number of tiles to process.
     */
    abstract val totalCount: Long

    /**
     * Returns the number of bytes written to the tile cache.
     */
    abstract val bytesWritten: Long

    /**
     * Returns the number of skipped tiles.
     */
    abstract val skippedCount: Long

    abstract val speed: Double

    open var lastBounds: TileBounds? = null

    private val unsetValue = -1L

    private val restartOnFailure =
        PreferenceManager.getDefaultSharedPreferences(startingActivity.applicationContext).getBoolean(
            "cb_cachemap_restart_on_failures",
            true
        )

    protected val isRestartOnFailure: Boolean
        get() = restartOnFailure

    protected fun createNewThreadPoolExecutor(threadCount: Int, keepAliveSeconds: Long = 60L): ExecutorService {
        val workQueue: BlockingQueue<Runnable> = ArrayBlockingQueue(threadCount)
        return ThreadPoolExecutor(
            threadCount,
            threadCount,
            keepAliveSeconds,
            TimeUnit.SECONDS,
            workQueue,
            ThreadPoolExecutor.CallerRunsPolicy()
        )
    }

    protected val retryCount = if (restartOnFailure) 3 else 0

    val estimatedRemainingMillis: Long
        get() {
            if (processedCount > 0 && delay > 0) {
                val duration = System.currentTimeMillis() - delay
                val timePerItem = duration / processedCount

                return (totalCount - processedCount) * timePerItem
            }

            return unsetValue

        }

    protected fun notifyCompletion() {
        val completed = totalCount <= processedCount + skippedCount

        val msgResId = when {
            isCancelled -> StringIds.cancelled
            completed -> StringIds.completed
            else -> StringIds.incomplete
        }
        taskService.finishTaskWithResId(this@CacheMapLongRunningTask, msgResId, completed)
    }

    class TileBounds(val zoom: Int, val minX: Long, val maxX: Long, val minY: Long, val maxY: Long)
}
