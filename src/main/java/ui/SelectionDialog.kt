package ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lets the user pick one of several choices; subclasses supply the choices as [SelectionState]s
 * and get the picked one.
 */
abstract class SelectionDialog : DialogFragment() {

    /** One choice of the dialog. */
    open class SelectionState(val label: String)

    protected abstract fun getChoices(): List<SelectionState>

    protected abstract fun onChoice(requestCode: Int, selected: SelectionState)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val choices = getChoices()
        val requestCode = arguments?.getInt("requestCode") ?: 0
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString("title"))
            .setItems(choices.map { it.label }.toTypedArray()) { _, which ->
                onChoice(requestCode, choices[which])
            }
            .create()
    }
}
