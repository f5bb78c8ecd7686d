package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.Layouts
import com.miberen.mapapp.ResourceIds

/**
 * Asks for confirmation and offers a checkbox (e.g. "also delete the tiles"). Arguments: "title",
 * "msg", "bt.pos.txt", "cb.text", "res.cb.state" (initial state), "action" and a "com.miberen.mapapp.ptbundle" bundle
 * handed back unchanged. On confirming, the target fragment or else the activity, when it is a
 * [ConfirmListener], gets the action, the checkbox state and that bundle.
 */
class ConfirmCheckboxDialog : DialogFragment() {

    interface ConfirmListener {
        fun onConfirmResult(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireActivity())
        args.getString("title")?.let { builder.setTitle(it) }
        args.getString("msg")?.let { builder.setMessage(it) }

        val v = layoutInflater.inflate(Layouts.dialogCheckbox, null)
        val cb = v.findViewById<CheckBox>(ResourceIds.checkbox)
        args.getString("cb.text")?.let { cb.text = it }
        cb.isChecked = args.getBoolean("res.cb.state", false)
        builder.setView(v)

        val action = args.getInt("action", targetRequestCode)
        builder.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
            val listener = (targetFragment as? ConfirmListener) ?: (activity as? ConfirmListener)
            listener?.onConfirmResult(action, cb.isChecked, args.getBundle("com.miberen.mapapp.ptbundle"))
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
