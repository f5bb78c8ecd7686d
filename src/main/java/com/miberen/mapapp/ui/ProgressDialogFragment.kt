/*
 * Shows a dialog with a message and either a spinner or a horizontal progress bar, set up entirely
 * from the argument bundle when the view is created. onCreateView reads the ARG_ keys, binds the
 * message and bar views, and may lock the screen orientation, recording that in orientationLocked
 * so onDestroyView can release it. setMessage and setProgress write into views that onCreateView
 * assigns to lateinit fields, so they must only be called after the view exists.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import lib.LayoutIds
import lib.ViewIds
import app.util.ErrorLog
import app.util.ScreenUtils

/**
 * DialogFragment to show a progress (message + spinner or horizontal progress)
 */
class ProgressDialogFragment : DialogFragment() {

    /**
     * Set only when this fragment took the orientation lock, so onDestroyView never releases a
     * lock it did not take.
     */
    private var orientationLocked: Boolean = false
    private lateinit var messageView: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Set the text message
     *
     * @param msg The message.
     */
    fun setMessage(msg: String) {
        messageView.text = msg
    }

    fun setProgress(progress: Int) {
        try {
            // Writes to the horizontal bar even when the spinner is the one shown; an
            // IllegalStateException is logged and swallowed so a progress update never reaches the
            // caller as a crash.
            progressBar.progress = progress
        } catch (e: IllegalStateException) {
            ErrorLog.logException(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.progressDialog, container, false)

        messageView = v.findViewById(ViewIds.progressMessage)
        val spinnerBar = v.findViewById<ProgressBar>(ViewIds.progressSpinner)
        progressBar = v.findViewById(ViewIds.progressHorizontal)

        // Every option is optional: with no arguments the layout's defaults stay and no
        // orientation lock is taken.
        arguments?.let {
            if (it.containsKey(ARG_MESSAGE)) {
                messageView.text = it.getString(ARG_MESSAGE)
            }
            // The key must be present and true; a stored false takes no lock.
            if (it.containsKey(ARG_LOCK_ORIENTATION) && it.getBoolean(ARG_LOCK_ORIENTATION)) {
                ScreenUtils.setOrientationLock(activity, true)
                orientationLocked = true
            }
            if (it.containsKey(ARG_BG_SCRIM_COLOR)) {
                v.findViewById<View>(ViewIds.progressScrim).setBackgroundColor(it.getInt(ARG_BG_SCRIM_COLOR))
            }
            // The presence of this key alone switches to the horizontal bar; its value is never
            // read.
            if (it.containsKey(ARG_HORIZONTAL)) {
                spinnerBar.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                if (it.containsKey(ARG_INDETERMINATE_PROGRESS) && it.getBoolean(ARG_INDETERMINATE_PROGRESS)) {
                    progressBar.isIndeterminate = true
                }
                // Without ARG_MAX_PROGRESS the maximum is 3, and starting at 1 shows the bar one
                // third full.
                progressBar.max = if (it.containsKey(ARG_MAX_PROGRESS)) it.getInt(ARG_MAX_PROGRESS) else 3
                progressBar.progress = 1
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (orientationLocked) {
            ScreenUtils.setOrientationLock(activity, false)
        }
    }

    /**
     * Keys the caller puts into the arguments bundle before showing the dialog; all are read once
     * in onCreateView.
     */
    companion object {
        const val ARG_MESSAGE = "msg"
        const val ARG_LOCK_ORIENTATION = "lck_or"
        const val ARG_BG_SCRIM_COLOR = "bg_scrim"
        const val ARG_HORIZONTAL = "prg_hor"
        const val ARG_MAX_PROGRESS = "prg_max"
        const val ARG_INDETERMINATE_PROGRESS = "prg_ind"
    }
}
