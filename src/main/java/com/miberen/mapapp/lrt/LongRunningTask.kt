/*
 * Base class for background tasks run by LongRunningTaskService. It holds the task id, the
 * starting activity's class, the application context, the state, the error and the cancel flag. A
 * subclass gets its service through attachService, which must happen before run reports anything.
 * The subclass does its work in run and polls cancelled. Parceling writes nothing.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable

abstract class LongRunningTask : Runnable, Parcelable {

    /**
     * Set only by attachService; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var taskService: LongRunningTaskService

    val activityClass: Class<*>

    val taskId: String

    var state = TaskState.Idle
    var error: Exception? = null
        protected set
    var label: String? = null
        private set
    var delay = 0L

    protected var cancelled = false

    /** Whether the task was cancelled. */
    var isCancelled: Boolean
        get() = cancelled
        /**
         * JVM callers see this setter as setCancelledFlag.
         */
        @JvmName("setCancelledFlag") set(value) {
            cancelled = value
        }

    private val startContext: Context

    open val appContext: Context
        get() = startContext

    var contentIntent: PendingIntent? = null

    protected constructor(startingActivity: Activity) {
        activityClass = startingActivity.javaClass
        // javaClass is the runtime subclass, so the default id is the name of the concrete task
        // class.
        taskId = javaClass.name
        // Only the application context is kept, not the activity.
        startContext = startingActivity.applicationContext
    }

    protected constructor(startingActivity: Activity, id: String) {
        activityClass = startingActivity.javaClass
        taskId = id
        startContext = startingActivity.applicationContext
    }

    /**
     * Writes no fields, so a parceled task carries none of its state.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    override fun describeContents(): Int {
        return 0
    }

    val isRunning: Boolean
        get() = state == TaskState.Running || state == TaskState.AwaitingTermination

    enum class TaskState {
        Idle,
        Running,
        AwaitingTermination,
        Cancelled,
        Finished
    }

    /** Prepares the task before it is submitted (resets the cancelled flag). */
    open fun execute() {
        // Clears a cancel left from an earlier run so the same instance can be submitted again.
        cancelled = false
    }

    open fun cancel() {
        cancelled = true
    }

    fun attachService(taskService: LongRunningTaskService) {
        this.taskService = taskService
    }

    abstract fun getDescription(ctx: Context): String

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<*>? = null
    }
}
