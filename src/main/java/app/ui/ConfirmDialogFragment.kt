/*
 * Shows an AlertDialog built from its arguments and routes button presses back to the caller.
 * onCreateDialog first reads the request code and result intent into fields. Both click handlers
 * then hand those same values to a ConfirmDialog.ConfigDialogListener, trying the target fragment
 * before the activity.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Reusable confirmation/message dialog fragment.
 *
 * Arguments:
 * - action: Int (or targetRequestCode)
 * - returnData: Intent
 * - title: String
 * - msg: String
 * - bt.pos.visible: Boolean (default true)
 * - bt.pos.txt: String (default "OK")
 * - bt.neg.visible: Boolean (default true)
 * - bt.neg.txt: String (default "Cancel")
 */
class ConfirmDialogFragment : DialogFragment() {

    /**
     * Taken from "action", or from targetRequestCode when that key is absent; passed unchanged to
     * every callback.
     */
    private var action: Int = 0
    private var resultData: Intent? = null

    companion object {
        private fun ConfirmDialogFragment.onPositiveClicked(i: DialogInterface, which: Int) {
            deliverResult()
        }

        /**
         * Unlike the positive path, there is no onActivityResult fallback, so with no listener a
         * negative press only closes the dialog.
         */
        private fun ConfirmDialogFragment.onNegativeClicked(i: DialogInterface, which: Int) {
            when (val t = targetFragment) {
                is ConfirmDialog.ConfigDialogListener -> t.onNegativeButtonClicked(action, resultData)
                else -> {
                    val act = activity
                    if (act is ConfirmDialog.ConfigDialogListener) act.onNegativeButtonClicked(action, resultData)
                }
            }
        }
    }

    /**
     * Tried in order: the target fragment's listener, then the activity's listener, then the
     * target fragment's onActivityResult with RESULT_OK. With no target fragment and no listening
     * activity, nothing is delivered.
     */
    private fun deliverResult() {
        val t = targetFragment
        when {
            t is ConfirmDialog.ConfigDialogListener -> t.onPositiveButtonClicked(action, resultData)
            activity is ConfirmDialog.ConfigDialogListener ->
                (activity as ConfirmDialog.ConfigDialogListener).onPositiveButtonClicked(action, resultData)

            else -> t?.onActivityResult(action, Activity.RESULT_OK, resultData)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)

        val args = arguments
        action = when {
            args != null && args.containsKey("action") -> args.getInt("action")
            else -> targetRequestCode
        }
        if (args != null && args.containsKey("returnData")) {
            resultData = args.getParcelable("returnData")
        }

        // A button is shown unless its visible key is present and false; a missing arguments
        // bundle shows both buttons.
        val hasPos = args == null || !args.containsKey("bt.pos.visible") || args.getBoolean("bt.pos.visible")
        // Button text falls back to the platform OK and Cancel strings when no text key is given.
        val posTxt = args?.getString("bt.pos.txt") ?: getString(android.R.string.ok)

        val hasNeg = args == null || !args.containsKey("bt.neg.visible") || args.getBoolean("bt.neg.visible")
        val negTxt = args?.getString("bt.neg.txt") ?: getString(android.R.string.cancel)

        args?.getString("title")?.let { b.setTitle(it) }
        args?.getString("msg")?.let { b.setMessage(it) }

        if (hasPos) b.setPositiveButton(posTxt) { i, w -> onPositiveClicked(i, w) }
        if (hasNeg) b.setNegativeButton(negTxt) { i, w -> onNegativeClicked(i, w) }

        return b.create()
    }
}
