/*
 * Removes empty subfolders below a start folder, depth first, so a parent that becomes empty once
 * its children are gone is removed too. A folder counts as removable when it has no subfolders and
 * at most one regular file; a lone ".nomedia" file is deleted first. The start folder itself is
 * never removed. The finish report and the final state depend on the cancel flag.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.FileUtils
import app.util.LogUtil
import com.miberen.mapapp.ResourceIdBlockE
import java.io.File

class EmptyDirCleaner(
    activity: Activity,
    private val startDir: File,
    private val quiet: Boolean
) : LongRunningTask(activity) {

    private fun isRemovableDir(file: File): Boolean {
        if (FileUtils.listDirectories(file).isNotEmpty()) return false

        val regularFiles = FileUtils.listRegularFiles(file)
        // Two or more files always keep the folder.
        if (regularFiles.size > 1) return false

        // Deleting the lone ".nomedia" file leaves the folder empty for the caller's delete.
        if (regularFiles.size == 1 && ".nomedia" == regularFiles[0].name) {
            regularFiles[0].delete()
        }

        return true
    }

    private fun deleteEmptySubdirs(dir: File) {
        for (subDir in FileUtils.listDirectories(dir)) {

            // Children are handled before the check, so a folder that holds only empty folders
            // becomes removable in the same pass.
            deleteEmptySubdirs(subDir)
            if (isRemovableDir(subDir)) {
                LogUtil.logMessage("Deleting dir ${subDir.absolutePath}")
                subDir.delete()
            }
        }
    }

    override fun getDescription(ctx: Context): String =
        ctx.getString(ResourceIdBlockE.delete_empty_folders)

    override fun run() {
        // A missing start folder or a plain file ends the task silently with state Idle.
        if (startDir.isDirectory.not()) return

        state = TaskState.Running

        try {
            deleteEmptySubdirs(startDir)

        } finally {
            // This sits in the finally block so the report and state are set even if the walk
            // throws.
            if (!quiet) {
                val resId = if (cancelled) {
                    ResourceIdBlockE.task_cancelled
                } else {
                    ResourceIdBlockE.task_finished
                }
                taskService.finishTaskWithResId(this, resId, true)
            }
            state = if (cancelled) {
                TaskState.Cancelled
            } else {
                TaskState.Finished
            }
        }
    }
}
