/*
 * Deletes a folder tree through FileUtils.deleteDirectory and turns its progress callbacks into
 * service reports; the first callback also announces the total. The callback object is kept in a
 * field so that cancel can reach it while the deletion runs. An IOException is stored as the
 * task's error, the final state follows the cancel flag, and the finish report marks success only
 * when no error was stored.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.FileUtils
import app.util.ProgressCallback
import com.miberen.mapapp.ResourceIdBlockE
import java.io.File
import java.io.IOException

/**
 * Long running task to delete a folder and all its contents.
 */
class DeleteDirTask(
    activity: Activity,
    id: String,
    private val dir2Delete: File
) : LongRunningTask(activity, id) {

    /**
     * Uses the class name as the task id.
     */
    constructor(activity: Activity, dir2Delete: File) : this(activity, DeleteDirTask::class.java.name, dir2Delete)

    private var progressListener: ProgressCallback? = null

    override fun cancel() {
        // Stops the running deletion through its callback as well as setting the task flag. Before
        // run has started there is no callback, so only the flag is set.
        progressListener?.cancel()
        cancelled = true
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIdBlockE.deleting_x, dir2Delete.absolutePath)
    }

    override fun run() {
        try {
            state = TaskState.Running

            val progressListener = object : ProgressCallback {
                private var firstCall = true

                override fun onProgress(current: Int, total: Int) {
                    if (firstCall) {
                        // The total is known only when the first progress call arrives, so the
                        // start report waits until then.
                        taskService.reportStart(this@DeleteDirTask, total.toLong())
                        firstCall = false
                    }
                    taskService.reportProgress(this@DeleteDirTask, current.toLong(), "")
                }
            }
            this.progressListener = progressListener

            FileUtils.deleteDirectory(dir2Delete, progressListener)

        } catch (e: IOException) {
            error = e

        } finally {
            // This runs even after an IOException, so that failure never leaves the state at
            // Running.
            state = if (cancelled) {
                TaskState.Cancelled
            } else {
                TaskState.Finished
            }
        }
        taskService.finishTaskWithResId(this, ResourceIdBlockE.task_finished, error == null)
    }
}
