package ui

import android.app.Dialog
import android.os.Bundle
import app.ui.ConfirmDialog
import com.miberen.mapapp.R

/**
 * Tells that the folder of argument "path" cannot be written to. Reports its buttons like
 * [ConfirmDialog] (argument "action" is passed back to the listener).
 */
class NotWritableDialogFragment : ConfirmDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle().also { arguments = it }
        if (!args.containsKey("msg")) {
            val path = args.getString("path") ?: ""
            args.putString("msg", "$path\n\n${getString(R.string.notWritable)}")
        }
        return super.onCreateDialog(savedInstanceState)
    }
}
