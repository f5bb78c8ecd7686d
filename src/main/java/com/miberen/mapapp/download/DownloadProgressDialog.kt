/*
 * Shows the progress of one download in a dialog, fed by two sources while the dialog is resumed.
 * onResume binds the download service through DownloadServiceConnection, and once the binder
 * arrives onServiceBound registers this dialog as a listener, so that onProgress and onFinished
 * redraw the bar, the percent and the size text. A local broadcast receiver handles the completion
 * action in the same way. onPause undoes both registrations, so progress is only shown between
 * resume and pause, and each resume makes a new connection. On completion the dialog either
 * finishes the host activity or dismisses itself a second later, depending on its arguments.
 */
package com.miberen.mapapp.download

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.BaseChartView
import app.util.UnitFormatter
import java.text.DecimalFormat
import kotlin.math.max

/**
 * Progress dialog which is used while a download is in progress.
 */
class DownloadProgressDialog : BaseChartView(), DownloadServiceConnection.ServiceConnectionListener,
    ADownloadService.DownloadListener {

    /**
     * Replaced on every onResume and unbound in onPause.
     */
    private var serviceConnection: DownloadServiceConnection? = null

    /**
     * Null until the service connects; used both to remove this listener and to cancel the
     * request.
     */
    private var serviceBinder: ADownloadService.DownloadBinder? = null

    private var finishOnComplete: Boolean = false

    private var receiver: DownloadResultReceiver? = null

    private var request: DownloadRequest? = null
    /**
     * The "#%" pattern multiplies by 100 and drops the decimals, so 0.25 is shown as "25%".
     */
    private val percentFormat = DecimalFormat("#%")

    override fun onResume() {
        super.onResume()

        val ctx = requireContext()

        serviceConnection = DownloadServiceConnection(ctx, this)

        val filter = IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
        }
        val resultReceiver = DownloadResultReceiver()
        // Only the two action strings above reach this receiver, and only when they are sent
        // through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(resultReceiver, filter)
        receiver = resultReceiver
    }

    override fun onPause() {
        serviceBinder?.removeListener(this)
        serviceConnection?.unbind()

        // The context may already be gone by pause time, so the receiver is only unregistered
        // while a context is still attached.
        val ctx = context
        if (ctx != null) {
            receiver?.let {
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(it)
            }
        }

        super.onPause()
    }

    private fun updateProgress(request: DownloadRequest, read: Long, overallLength: Long) {
        // Updates are dropped once the dialog is no longer attached to a context.
        val ctx = context ?: return

        // The fraction is bytes read over the total, clamped below at zero; for 512 of 2048 bytes
        // it is 0.25, which gives progress 25 on the 0..100 scale set in initDialogContent.
        val frac = max(0.0, read.toDouble() / overallLength)
        getProgressBar().progress = (100 * frac).toInt()

        getPercentTextView().text = percentFormat.format(frac)

        getSizeTextView().text = "${UnitFormatter.formatByteCount(ctx, read)} / ${UnitFormatter.formatByteCount(ctx, overallLength)}"
    }

    override fun onServiceBound(binder: ADownloadService.DownloadBinder) {
        serviceBinder = binder
        // The same binder is kept so that onPause can remove this listener again.
        binder.addListener(this)
    }

    override fun onProgress(request: DownloadRequest, read: Long, overallLength: Long) {
        updateProgress(request, read, overallLength)
    }

    override fun onFinished(request: DownloadRequest, read: Long, overallLength: Long) {
        updateProgress(request, read, overallLength)

        scheduleDismiss()
    }

    /**
     * Returns true when the arguments carried a request and false otherwise.
     */
    override fun cancelDownload(): Boolean {
        request?.let { request ->
            serviceBinder?.cancelDownload(request)
            return true
        }
        return false
    }

    override fun initDialogContent(
        args: Bundle?,
        builder: AlertDialog.Builder,
        customView: View
    ): Boolean {
        // Both values come from the dialog arguments; a missing key gives false and a null
        // request, and the null request makes cancelDownload return false.
        finishOnComplete = args?.getBoolean("finish_act_on_dl_finish", false) ?: false
        request = args?.getParcelable("arequest")

        // The determinate scale of 0..100 matches the percentage computed in updateProgress.
        getProgressBar().isIndeterminate = false
        getProgressBar().max = 100

        return true
    }

    private fun scheduleDismiss() {
        if (finishOnComplete) {
            activity?.finish()
        } else {
            // Posted on the percent view, so the dismiss runs on the UI thread about 1000 ms
            // later, and it is allowed to run after the state has been saved.
            getPercentTextView().postDelayed({ dismissAllowingStateLoss() }, 1000)
        }
    }

    /**
     * The flag is written into the arguments before the base class builds the dialog; when there
     * are no arguments nothing is written.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // hide the positive button
        arguments?.putBoolean("bt.pos.visible", false)

        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Declared inner so that it can call scheduleDismiss on the enclosing dialog.
     */
    private inner class DownloadResultReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Both the service listener and this receiver can trigger scheduleDismiss for the same
            // download.
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> {
                    scheduleDismiss()
                }
                "ADOWNLOAD_FAILED" -> {

                }
            }
        }
    }
}
