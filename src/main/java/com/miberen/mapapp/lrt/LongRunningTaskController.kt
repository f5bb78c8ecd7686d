package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.FragmentManager
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.ErrorLog
import com.miberen.mapapp.StringIds

/**
 * Client of the LRT service. Binds to the [LongRunningTaskService] on creation.
 * Don't forget to call [unbind] when done!
 *
 * @param activity This will be the context used to bind the LRT service to. This will be the owner of the service binding, not
 * (necessarily) the context used in the run/submit methods.
 * @param listener An optional listener. If not null, the listener gets registered with the LRT service upon service connection.
 * @param readyCallback An optional callback listener that is invoked upon the LRT service becomes available.
 */
class LongRunningTaskController(
    private val activity: Activity,
    private val listener: MapOverlay? = null,
    private val readyCallback: ReadyListener? = null
) {

    private var service: AxisStyle? = null
    private var bound: Boolean = false

    interface ReadyListener {
        /**
         * Called upon the LRT service became ready
         */
        fun onServiceReady()
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = AxisStyle.Stub.asInterface(binder)
            if (listener != null) {
                try {
                    service?.registerCallback(listener)
                } catch (e: RemoteException) {
                    ErrorLog.logExceptionWithTag(e)
                }
            }

            readyCallback?.onServiceReady()

            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            if (listener != null) {
                try {
                    service?.unregisterCallback(listener)
                } catch (e: RemoteException) {
                    ErrorLog.logExceptionWithTag(e)
                }
            }
            // The binding stays registered after a disconnect, so bound is left as it is.
            service = null
        }
    }

    init {
        val i = Intent(activity, LongRunningTaskService::class.java)
        bound = activity.bindService(i, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Sends the task specified to the LRT
     *
     * @param task The task to be submitted
     * @return An integer specifying the task's state/result (depending on implementation in [LongRunningTaskService]), -1 on failure
     */
    private fun submitTask(task: LongRunningTask): Int {
        try {
            val svc = service
            if (svc != null) {
                return svc.startTask(task)
            }
        } catch (e: RemoteException) {
            ErrorLog.logExceptionWithTag(e)
        }

        return -1
    }

    /**
     * Run the LRT task specified.
     * If the service returns 1 for the task, the progress UI is shown.
     *
     * @param activity The activity from which to run/send the LRT task
     * @param manager The manager to be used to show and manage the UI elements
     * @param task The task to run (be submitted)
     * @param intermediate If the progress itself is indeterminate or not
     * @return The result code of the task
     */
    private fun submitAndShow(activity: Activity, manager: FragmentManager, task: LongRunningTask, intermediate: Boolean): Int {
        try {
            val result = service?.startTask(task) ?: -1
            if (result == 1) {
                showProgressFragment(activity, manager, task, intermediate)
            }
            return result
        } catch (e: RemoteException) {
            ErrorLog.logExceptionWithTag(e)
        }

        return -1
    }

    /**
     * Shows a message that the LRT service is not ready
     */
    private fun showNoServiceMessage(context: Context, manager: FragmentManager) {
        val dlg = ConfirmDialog()
        dlg.arguments = Bundle().apply {
            putString("msg", context.getString(StringIds.serviceNotReady))
            putBoolean("bt.pos.visible", false)
            putString("bt.neg.txt", context.getString(android.R.string.ok))
        }
        DialogHelper.showDialog(manager, dlg, true)
    }

    /**
     * @return The task that is currently running or null, in case the service is down or just no task is running
     */
    val runningTask: LongRunningTask?
        get() {
            try {
                val svc = service
                if (svc != null) {
                    return svc.currentTask
                }
            } catch (e: RemoteException) {
                ErrorLog.logExceptionWithTag(e)
            }

            return null
        }

    /**
     * @return If the LRT service is running and ready
     */
    fun isServiceReady(): Boolean {
        try {
            service?.also {
                return it.isIdle
            }
        } catch (e: RemoteException) {
            ErrorLog.logExceptionWithTag(e)
        }
        return false
    }

    /**
     * Call to unbind the listener from the LRT service
     */
    fun unbind() {
        if (bound) {
            try {
                if (listener != null) {
                    service?.unregisterCallback(listener)
                }

                activity.unbindService(connection)
                bound = false
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
            }
        }
    }

    /**
     * In case the LRT is ready/running, the task is submitted,
     * otherwise it's a NOOP.
     *
     * @param task The task to be submitted
     * @return True if the task is ready/running and was sent/submitted, false otherwise.
     */
    fun submitIfReady(task: LongRunningTask): Boolean {
        if (!isServiceReady()) return false

        submitTask(task)
        return true
    }

    /**
     * Submits and runs the given task
     *
     * @param task The task to be submitted
     */
    fun runTask(ctx: Context, fm: FragmentManager, task: LongRunningTask): Int {
        if (!isServiceReady()) {
            showNoServiceMessage(ctx, fm)
            return -1
        }

        return submitTask(task)
    }

    /**
     * Runs an LRT task using a progress aware UI
     */
    fun runTaskWithUi(activity: Activity, fm: FragmentManager, task: LongRunningTask, intermediate: Boolean): Int {
        if (!isServiceReady()) {
            showNoServiceMessage(activity, fm)
            return -1
        }

        return submitAndShow(activity, fm, task, intermediate)
    }

    companion object {

        /**
         * Inserts a progress fragment into the UI stack
         *
         * @param activity The activity currently in use/focus
         * @param fm The manager to be used for fragment stack manipulation
         * @param task The currently running and (mostly) submitted task that we are interested in
         * @param intermediate If the progress is intermediate or indeterminate
         */
        private fun showProgressFragment(activity: Activity, fm: FragmentManager, task: LongRunningTask, intermediate: Boolean) {
            val tag = "pgr_frg"

            val ft = fm.beginTransaction()
            fm.findFragmentByTag(tag)?.also {
                ft.remove(it)
            }

            val pgr = LongRunningTaskProgressDialogFragment()
            pgr.arguments = Bundle().apply {
                putString("task.id", task.taskId)
                putString("task.title", task.getDescription(activity))
                putString("task.msg", task.label)
                putBoolean("task.intermediate", intermediate)
            }

            ft.add(pgr, tag).commitAllowingStateLoss()
        }
    }
}
