/*
 * Deletes every regular file below a start folder whose name ends with the given expression. It
 * walks the tree with FileUtils.walkFiles, counts successful deletions and reports the count in
 * the finish message. The walk checks the task's cancel flag.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.FileCollector
import app.util.FileUtils
import java.io.File

/**
 * Long running task for file deletion based on mode of operation and match condition.
 */
class DeleteMatchingTask(
    activity: Activity,
    private val startDir: File,
    private val match: DeleteMatchingTask.MatchMode,
    private val matchExpr: String
) : LongRunningTask(activity) {

    /**
     * ENDSWITH is the only mode and matches on the end of the file name.
     */
    enum class MatchMode {
        ENDSWITH
    }

    private var deletedCount = 0

    override fun getDescription(ctx: Context): String {
        return "Deleting files ending with $matchExpr"
    }

    override fun run() {
        state = TaskState.Running

        // Reset so that a rerun of the same instance counts from zero.
        deletedCount = 0

        // No start report is sent; progress is announced with the value -1 and a text message.
        taskService.reportProgress(this, -1L, "Started file deletion $matchExpr")
        FileUtils.walkFiles(startDir,
            object : FileCollector<File> {
                override fun visit(aFile: File) {
                    if (aFile.isFile &&
                        aFile.name.endsWith(matchExpr) &&
                        aFile.delete()
                    ) deletedCount++
                }

                override fun isCancelled() = this@DeleteMatchingTask.cancelled
            })
        taskService.finishTask(this, "Deleted $deletedCount matching files.", true)
        state = TaskState.Finished
    }
}
