/*
 * Deletes the cached tile files of one bulk-downloaded block by walking every tile of the block's
 * bounding box and zoom range with TileWalker and removing the matching file from the cache
 * folder. Unless quiet, it first counts the tiles so progress can be shown as a percentage, and it
 * reports only when that percentage changes. The visitor's callbacks do the deleting, signal the
 * end and pass the task's cancel flag to the walker.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.bulkdownload.BulkDownloadStore
import app.util.TileWalker
import com.miberen.mapapp.ResourceIdBlockE
import java.io.File

class BlockDeleteTask(
    activity: Activity,

    /**
     * The block to be deleted.
     */
    private val blkInfo: BulkDownloadStore.BulkDownloadInfo,

    /**
     * If true, work silently.
     */
    private val quiet: Boolean

) : LongRunningTask(activity) {

    /**
     * The application context to be used to get resources, ...
     */
    private val appCtx = activity.applicationContext

    /**
     * Remember progress.
     */
    private var lastPercent = 0

    /**
     * Number of deleted tiles - if any.
     */
    private var deletedCount = 0L

    /**
     * Get the description for this task.
     *
     * @param ctx The context to get resources, ...
     * @return A human readable, maybe localized, description string.
     */
    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIdBlockE.deleting_x, "…")
    }

    /**
     * Run the task.
     */
    override fun run() {
        // Without a bounding box nothing runs: the state stays Idle and there is no start or
        // finish report.
        val bbox = blkInfo.bbox ?: return

        state = TaskState.Running

        val tse = TileWalker()
        // Quiet mode skips the count and uses 1, which keeps the later division defined; the
        // percentage is only computed when not quiet.
        val total = if (quiet) 1L else tse.countTiles(bbox, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize)

        // Progress is reported on a 0 to 100 scale, not in tiles.
        if (!quiet) taskService.reportStart(this, 100L)

        tse.traverse(bbox, blkInfo.fromZoom, blkInfo.toZoom, object : TileWalker.TileVisitor {

            override fun onTile(lon: Long, lat: Long, zoom: Int) {
                // The path is the cache folder, a slash if needed, then zoom/lon/lat, the
                // extension and an optional suffix. For example, "/cache" with zoom 12, lon 2150,
                // lat 1400 and ".png" gives "/cache/12/2150/1400.png".
                val sb = StringBuilder(blkInfo.cachePath!!)
                if (!blkInfo.cachePath!!.endsWith("/")) sb.append("/")

                sb.append("$zoom/$lon/$lat")
                sb.append(blkInfo.fileExt)
                if (null != blkInfo.fileSuffix) sb.append(blkInfo.fileSuffix)
                val file2Delete = File(sb.toString())
                // Missing tiles are skipped and do not raise the count, so progress tracks deleted
                // files only.
                if (!file2Delete.exists()) return

                file2Delete.delete()
                deletedCount++

                if (!quiet) {
                    // For example, 37 deleted of 400 tiles gives 3700/400 = 9 percent, and the
                    // next report comes at 40 deleted (10 percent).
                    val currPercent = (deletedCount * 100 / total).toInt()
                    if (currPercent != lastPercent) {
                        taskService.reportProgress(
                            this@BlockDeleteTask,
                            currPercent.toLong(),
                            appCtx.getString(ResourceIdBlockE.deleting_x, "$deletedCount / $total")
                        )
                        lastPercent = currPercent
                    }

                }
            }

            override fun onFinished() {
                if (!quiet) taskService.finishTaskWithResId(this@BlockDeleteTask, ResourceIdBlockE.task_finished, true)
                state = TaskState.Finished
            }

            override fun isCancelled() = this@BlockDeleteTask.cancelled

            override fun onRowBounds(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) = Unit
        })

    }
}
