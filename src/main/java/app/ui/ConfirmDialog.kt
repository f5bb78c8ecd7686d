package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Confirmation/message dialog configured through its arguments; the buttons are reported to a
 * [ConfigDialogListener] (target fragment, parent fragment or hosting activity, in that order).
 *
 * Arguments:
 * - action: Int (else targetRequestCode), passed back to the listener
 * - returnData: Intent, passed back with the positive and negative button
 * - title: String
 * - msg: String, or msg_cs: CharSequence (styled text)
 * - bt.pos.visible / bt.neg.visible: Boolean (default true)
 * - bt.pos.txt / bt.neg.txt: String (default OK / Cancel)
 * - dlg_cnc: Boolean, whether back/outside touch cancels the dialog (default true)
 */
open class ConfirmDialog : DialogFragment() {

    /** Receives the buttons of a [ConfirmDialog] (and of the other dialogs that report the same way). */
    interface ConfigDialogListener {
        fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?)
        fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?)
        fun onNeutralButtonClicked(actionCode: Int)
        fun onDialogCancelled(actionCode: Int)
    }

    protected var action: Int = 0
    protected var returnData: Intent? = null

    /** The listener that gets the results, or null when nobody listens. */
    protected val listener: ConfigDialogListener?
        get() = (targetFragment as? ConfigDialogListener)
            ?: (parentFragment as? ConfigDialogListener)
            ?: (activity as? ConfigDialogListener)

    protected open fun onPositiveClicked() {
        val l = listener
        when {
            l != null -> l.onPositiveButtonClicked(action, returnData)
            else -> targetFragment?.onActivityResult(action, Activity.RESULT_OK, returnData)
        }
    }

    protected open fun onNegativeClicked() {
        listener?.onNegativeButtonClicked(action, returnData)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDialogCancelled(action)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        val args = arguments

        action = if (args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode
        if (args != null && args.containsKey("returnData")) {
            @Suppress("DEPRECATION")
            returnData = args.getParcelable("returnData")
        }
        isCancelable = args == null || args.getBoolean("dlg_cnc", true)

        args?.getString("title")?.let { b.setTitle(it) }
        val msg: CharSequence? = args?.getCharSequence("msg_cs") ?: args?.getString("msg")
        msg?.let { b.setMessage(it) }

        val hasPos = args == null || args.getBoolean("bt.pos.visible", true)
        val hasNeg = args == null || args.getBoolean("bt.neg.visible", true)
        if (hasPos) {
            val posTxt = args?.getString("bt.pos.txt") ?: getString(android.R.string.ok)
            b.setPositiveButton(posTxt) { _, _ -> onPositiveClicked() }
        }
        if (hasNeg) {
            val negTxt = args?.getString("bt.neg.txt") ?: getString(android.R.string.cancel)
            b.setNegativeButton(negTxt) { _, _ -> onNegativeClicked() }
        }
        return b.create()
    }
}
