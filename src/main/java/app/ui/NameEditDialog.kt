/*
 * Asks the user for a name in a text field and hands the trimmed input back along one of three
 * paths. These are a fragment result under the "actionCode" argument, the hosting activity as
 * NameInputCallback, or the target fragment as NameInputCallback. Arguments are mandatory and also
 * supply the action code, hint and suggested name. Both buttons hide the keyboard before doing
 * anything else.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.Layouts
import com.miberen.mapapp.ResourceIds

@StabilityInferred(parameters = 0)
class NameEditDialog : DialogFragment() {

    /**
     * Implemented by the activity or target fragment that receives the name when no
     * fragment-result key is given.
     */
    interface NameInputCallback {
        /**
         * Called at clicking on the dialog's OK-button.
         *
         * @param action The action integer code.
         * @param editTxt The [EditText] instance.
         * @param inputName The user input.
         * @return True, if the dialog can be closed.
         */
        fun onNameEntered(action: Int, editTxt: EditText, inputName: String): Boolean
    }

    // Action code handed to the activity's callback
    private var action: Int = 0

    /**
     * Fragment-result key. When set, it takes precedence over both callback paths.
     */
    private var actionCode: String? = null

    private lateinit var editText: EditText

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the style is in place before onCreateDialog runs.
        setStyle(STYLE_NO_TITLE, androidx.appcompat.R.style.Theme_AppCompat_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: throw IllegalStateException("no arguments given !!")
        // An explicit "action" argument wins; otherwise the target request code serves as the
        // action.
        action = if (args.containsKey("action")) {
            args.getInt("action")
        } else {
            targetRequestCode
        }
        actionCode = args.getString("actionCode")

        val adb = AlertDialog.Builder(activity)

        val inflater = layoutInflater
        val v = inflater.inflate(Layouts.dialogNameEdit, null)
        adb.setView(v)

        editText = v.findViewById(ResourceIds.nameEditText)

        if (args.containsKey("name.hint")) {
            editText.hint = args.getString("name.hint")
        }

        // The saved state is checked first, so its "name.sug" text wins over the suggestion in the
        // arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            editText.setText(savedInstanceState.getString("name.sug"))
        } else if (args.containsKey("name.sug")) {
            editText.setText(args.getString("name.sug"))
        }

        editText.selectAll()
        editText.requestFocus()

        adb.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
            hideKeyboard()
            val act = requireActivity()
            // Input is trimmed, so "  Bob " is passed on as "Bob", and input made only of
            // whitespace becomes an empty string.
            val enteredName: String = editText.text.toString().trim()
            // If this has been used with a result api, do not continue the "old way"
            val code = actionCode
            if (code != null) {
                act.supportFragmentManager.setFragmentResult(code, Bundle().apply { putString("name", enteredName) })
                return@setPositiveButton
            }

            if (act is NameInputCallback) {
                if (act.onNameEntered(action, editText, enteredName)) {
                    dismiss()
                }
            } else {
                // Used when the activity is not a callback. The target fragment is called with
                // targetRequestCode, and if neither side is a callback the dialog simply closes.
                val target = targetFragment
                if (target is NameInputCallback) {
                    if (target.onNameEntered(targetRequestCode, editText, enteredName)) {
                        dismiss()
                    }
                } else dismiss()
            }
        }

        adb.setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
            hideKeyboard()
            dismiss()
        }

        return adb.create()
    }

    private fun hideKeyboard() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Relies on the field's window token, so this may only run after onCreateDialog has set
        // editText, as the button handlers do.
        inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
