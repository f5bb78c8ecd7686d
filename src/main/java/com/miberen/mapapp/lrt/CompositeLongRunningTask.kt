/*
 * Runs a list of child tasks one after another as a single long-running task, with one progress
 * step per child. Once the task is cancelled, the remaining children are skipped. A final message
 * and state are always set, whether the run is cancelled, completes or fails.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.ErrorLog
import com.miberen.mapapp.ResourceIdBlockE

abstract class CompositeLongRunningTask protected constructor(activity: Activity, id: String, private val title: String, vararg tasks: LongRunningTask) : LongRunningTask(activity, id) {

    override val appContext: Context = activity.applicationContext
    /**
     * addSubtask copies the array with the new task appended, so added tasks run after those given
     * to the constructor.
     */
    private var subtasks = tasks

    protected fun addSubtask(task: LongRunningTask) {
        val list = ArrayList<LongRunningTask>()
        this.subtasks.forEach {
            list.add(it)
        }
        list.add(task)
        this.subtasks = list.toTypedArray()
    }

    override fun getDescription(ctx: Context): String = this.title

    override fun run() {
        state = TaskState.Running
        var failed = false

        try {
            // The total is the number of children plus one; with 3 children it is 4, and the steps
            // reported are 1 to 3.
            this.taskService.reportStart(this, (this.subtasks.size + 1).toLong())

            for (i in this.subtasks.indices) {
                taskService.reportProgress(
                    this@CompositeLongRunningTask,
                    (i + 1).toLong(),
                    subtasks[i].getDescription(appContext)
                )
                // A skipped child still gets its progress report; only its run is left out.
                if (!isCancelled) {
                    subtasks[i].run()
                }
            }
        } catch (e: Exception) {
            // An exception from one child stops all later children and reports the task as
            // unsuccessful.
            ErrorLog.logException(e)
            failed = true
        } finally {
            this.taskService.finishTaskWithResId(
                this, if (this.isCancelled) {
                    ResourceIdBlockE.cancelled
                } else {
                    ResourceIdBlockE.finished
                }, !failed
            )

            state = if (isCancelled) TaskState.Cancelled else TaskState.Finished
        }
    }

}
