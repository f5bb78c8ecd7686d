/*
 * Shows a progress dialog for the long-running-service task whose id comes from the "task.id"
 * argument. The fragment binds to the service in onResume and unbinds in onPause. On connect it
 * registers a listener: progress events update the bar, and a finish event for the same id
 * dismisses the dialog. If the task is no longer running at connect time, the dialog closes at
 * once, which covers a finish that happened while unbound. Cancel asks the service to stop the
 * task, and the neutral button is handed to the hosting activity when it implements the handler
 * interface.
 */
package com.miberen.mapapp.lrt

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.DialogFragment
import app.util.ErrorLog
import com.miberen.mapapp.StringIds

/**
 * Progress dialog for a running task started on the [LongRunningTaskService]
 */
class LongRunningTaskProgressDialogFragment : DialogFragment() {

    /**
     * Implemented by the hosting activity to react to the neutral button; without it the button
     * just dismisses the dialog.
     */
    interface LongRunningTaskProgressDialogButtonHandler {

        fun onActionButton()
    }

    private var taskId: String? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButtonText: String? = null
    /**
     * True shows an indeterminate spinner, and progress events are then ignored.
     */
    private var intermediate = false

    /**
     * Created in onCreateDialog and updated by taskListener's progress callbacks.
     */
    private lateinit var prgDialog: ProgressDialog

    private var service: AxisStyle? = null
    private var bound: Boolean = false
    private var showActionButton: Boolean = true

    private val taskListener = object : MapOverlay.DrawTarget() {
        override fun onTaskStarted(task: LongRunningTask) {}

        override fun onTaskFinished(taskId: String, msg: String, success: Boolean) {
            // Service callbacks can still arrive after the fragment is detached, so they are
            // dropped then.
            if (!isAdded) return

            // Finish events of other tasks are ignored.
            if (taskId == this@LongRunningTaskProgressDialogFragment.taskId) {
                dialog?.dismiss()
            }
        }

        override fun onTaskProgress(taskId: String, p: Long, max: Long, prgMsg: CharSequence) {
            if (!isAdded) return

            if (!intermediate) {
                if (prgDialog.max.toLong() != max) {
                    // Max is only reset when it changes; Long values are narrowed to Int.
                    prgDialog.max = max.toInt()
                }

                // Example: p 250 with max 1000 fills a quarter of the bar.
                prgDialog.progress = p.toInt()
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = AxisStyle.Stub.asInterface(binder)

            try {
                service?.registerCallback(taskListener)

                val svc = service
                if (svc != null) {
                    // The task may have finished while the fragment was unbound and the finish
                    // event missed.
                    if (!svc.isTaskRunning(taskId)) {
                        dialog?.dismiss()
                    }
                }
            } catch (e: RemoteException) {
                ErrorLog.logExceptionWithTag(e)
            }

            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                service?.unregisterCallback(taskListener)
            } catch (e: RemoteException) {
                ErrorLog.logExceptionWithTag(e)
            }

            // Bound stays true, so onPause still unbinds the registered connection.
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            taskId = it.getString("task.id")
            if (it.containsKey("task.title")) {
                title = it.getString("task.title")
            }
            if (it.containsKey("task.msg")) {
                message = it.getString("task.msg")
            }
            if (it.containsKey("task.intermediate")) {
                intermediate = it.getBoolean("task.intermediate")
            }
            // The action button counts as visible when this argument is absent.
            showActionButton = it.getBoolean("action_bt_vis", true)

            if (it.containsKey("action_bt_txt")) {
                actionButtonText = it.getString("action_bt_txt", null)
            }
        }

        // Keeps the parsed arguments and fields across configuration changes.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        prgDialog = ProgressDialog(activity)
        prgDialog.isIndeterminate = intermediate
        if (!intermediate) {
            // The horizontal bar is only used for determinate progress.
            prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }

        title?.let { prgDialog.setTitle(it) }
        message?.let { prgDialog.setMessage(it) }
        prgDialog.setButton(getString(android.R.string.cancel)) { di, i -> onCancelPressed(di, i) }

        // Falls back to the default action label when no "action_bt_txt" argument was given.
        val btText = actionButtonText ?: getString(StringIds.actionButtonLabel)
        prgDialog.setButton2(btText) { di, i -> onNeutralPressed(di, i) }

        return prgDialog
    }

    /**
     * Asks the service to cancel the task and dismisses the dialog.
     */
    private fun onCancelPressed(di: DialogInterface, i: Int) {
        try {
            val svc = service
            if (svc != null && svc.cancel(taskId)) {
                dialog?.dismiss()
            }
        } catch (e: RemoteException) {
            ErrorLog.logExceptionWithTag(e)
        }
        // Runs in every case, so the dialog closes even if the service is down or refuses to
        // cancel.
        dialog?.dismiss()
    }

    /**
     * Let the activity handle the 'action' button invocation. In case the activity does not implement the
     * [LongRunningTaskProgressDialogButtonHandler] interface, the dialog is dismissed.
     */
    private fun onNeutralPressed(di: DialogInterface, i: Int) {
        val origin = activity
        if (origin is LongRunningTaskProgressDialogButtonHandler) {
            origin.onActionButton()
        } else {
            dialog?.dismiss()
        }
    }

    override fun onDestroyView() {
        dialog?.also {
            // Clears the dismiss listener so tearing down the view of a retained fragment doesn't
            // dismiss and remove it.
            if (retainInstance) it.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        if (bound) {
            // Cleared before unbinding so a failed unbind is not attempted again on the next
            // pause.
            bound = false

            try {
                service?.unregisterCallback(taskListener)
                activity?.also {
                    it.unbindService(serviceConnection)
                }
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
            }
            service = null
        }
    }

    override fun onResume() {
        super.onResume()

        if (!bound) {
            activity?.also {
                val i = Intent(it, LongRunningTaskService::class.java)
                // Bound follows the bindService result, so a failed bind is retried on the next
                // resume.
                bound = it.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }
}
