/*
 * Deletes a bulk download by running BlockDeleteTask, then EmptyDirCleaner on the cache path, then
 * BlockCleanupTask when block ids are given, and finally removing the record from the store.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import app.bulkdownload.BulkDownloadStore
import com.miberen.mapapp.ResourceIdBlockE
import java.io.File

class DeleteBulkDownloadTask(
    activity: Activity,
    private val blkInfo: BulkDownloadStore.BulkDownloadInfo,
    blockIds: LongArray?
) : CompositeLongRunningTask(
    activity,
    "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
    activity.getString(ResourceIdBlockE.deleteBulkDownload),
    BlockDeleteTask(activity, blkInfo, true),
    EmptyDirCleaner(activity, File(blkInfo.cachePath), true)
) {

    private val downloadStore = BulkDownloadStore.getInstance(activity)

    init {
        // A null or empty id array adds no cleanup step.
        blockIds?.let {
            if (it.isNotEmpty()) {
                addSubtask(BlockCleanupTask(activity, *it))
            }
        }
    }

    override fun run() {
        super.run()
        // super.run catches child exceptions, so the record is removed even after a failure or a
        // cancel.
        downloadStore.delete(blkInfo.id)
    }

    companion object
}
