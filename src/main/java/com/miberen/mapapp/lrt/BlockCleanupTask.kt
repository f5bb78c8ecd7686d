/*
 * Recounts the tiles on disk for each given block id, then either stores the new counts and size
 * for the block or deletes it. For each id it loads the block info and its map layer, and logs and
 * skips the id if either is missing. It counts the expected tiles in the block's box and zoom
 * range, then walks every tile position with a visitor. The visitor tallies existing and missing
 * files and their size on disk, and its onFinished writes the result to the store. A new visitor
 * per block keeps the counters separate, and the task's cancel flag is handed to the walker.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import android.os.StatFs
import app.bulkdownload.BulkDownloadStore
import app.util.ErrorLog
import app.util.TileWalker
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.StringIds
import java.io.File

/**
 * Recounts the cached tiles of the blocks specified: blocks with cached tiles
 * get their counts and sizes updated, blocks without any cached tile are deleted
 */
class BlockCleanupTask(activity: Activity, vararg blkIds: Long) : LongRunningTask(activity) {

    override val appContext: Context = activity.applicationContext
    private val blockIds = blkIds
    private val cache = BulkDownloadStore.getInstance(appContext)

    override fun getDescription(ctx: Context): String {
        return ctx.getString(StringIds.blockCleanupDescription)
    }

    override fun run() {
        val rootDir = AppUtils.getRootStorageDir(appContext)
        // Allocation unit of the file system holding the root dir, used to turn file lengths into
        // space actually used.
        val blockSizeBytes = StatFs(rootDir.absolutePath).blockSize

        for (id in blockIds) {
            val blkInfo = cache.getById(id)
            if (blkInfo == null) {
                ErrorLog.logWithTag("blkInfo is null!")
                continue
            }

            val layer = cache.getMapLayer(appContext, blkInfo)
            if (layer == null) {
                ErrorLog.logWithTag("tcInfo is null!")
                continue
            }

            val walker = TileWalker()
            // A block without a bbox throws here, which ends the whole run, so later ids are not
            // processed.
            val bbox = blkInfo.bbox!!
            // Expected tile total for the zoom range; it is stored as the total next to the
            // existing and missing counts.
            val tiles = walker.countTiles(bbox, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize)

            walker.traverse(bbox, blkInfo.fromZoom, blkInfo.toZoom, object : TileWalker.TileVisitor {
                private var totalSize = 0L
                private var existingCount = 0
                private var missingCount = 0

                override fun onFinished() {
                    if (existingCount > 0) {
                        // Example: 40 tiles expected, 30 found and 10 missing gives existing 30,
                        // missing 10 and the summed on-disk size.
                        cache.updateProgress(appContext, blkInfo.id, "", layer, blkInfo.fromZoom, blkInfo.toZoom, tiles, 0L, existingCount.toLong(), missingCount.toLong(), totalSize)
                    } else {
                        // No tile of the block is on disk, so the block entry itself is removed.
                        cache.delete(blkInfo.id)
                    }
                }

                override fun onTile(x: Long, y: Long, zoom: Int) {
                    val expectedTile = File(rootDir, layer.getTileCacheFile(x, y, zoom))
                    if (expectedTile.exists()) {
                        existingCount++
                        val length = expectedTile.length()
                        // size on disk, rounded up to whole file system blocks
                        val usedBlocks = ((length + blockSizeBytes - 1) / blockSizeBytes).toInt()
                        // Example: a 5000-byte file with 4096-byte blocks uses 2 blocks and adds
                        // 8192; an empty file adds 0.
                        totalSize += usedBlocks * blockSizeBytes
                    } else {
                        missingCount++
                    }
                }

                override fun onRowBounds(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}

                override fun isCancelled(): Boolean {
                    // Lets the walker poll this task's cancellation flag while it traverses.
                    return this@BlockCleanupTask.isCancelled
                }
            })
        }
    }
}
