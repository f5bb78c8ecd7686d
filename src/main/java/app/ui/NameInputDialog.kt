/*
 * Shows a dialog with one text field and delivers the trimmed text, plus any item ids and extra
 * bundle passed in the arguments, once the user confirms. onCreateDialog reads every option from
 * the arguments and builds the view, and onSaveInstanceState keeps the typed text so a recreated
 * dialog shows it again. Confirming by the positive button or the keyboard's Done action both end
 * in submitName. That method picks exactly one receiver: a fragment result when a request key was
 * given, otherwise the target fragment, otherwise the hosting activity.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputEditText

/**
 * Dialog that asks for a name in a text input field.
 */
class NameInputDialog : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Receives the entered name together with the action code and whatever item ids and extra
     * bundle were passed in.
     */
    interface NameInputListener {
        fun onNameEntered(action: Int, name: String, itemIds: LongArray?, extra: Bundle?)
    }

    private var action: Int = 0
    private var requestKey: String? = null

    private lateinit var nameET: TextInputEditText

    /**
     * Tracks whether the arguments held "itemIds", so that only then are the ids put into the
     * result.
     */
    private var hasItemIds = false
    private var itemIds: LongArray? = null

    private var extra: Bundle? = null

    /**
     * Checks the receivers in a fixed order and returns after the first one that applies, so no
     * result is delivered twice. The target fragment listener gets targetRequestCode, not action,
     * and the Intent path carries no extra bundle.
     */
    private fun submitName() {
        hideKeyboard()

        val name = nameET.text.toString().trim()

        val key = requestKey
        if (key != null) {
            val b = Bundle()
            b.putString("name", name.toString())
            if (hasItemIds) b.putLongArray("itemIds", itemIds)
            if (extra != null) b.putBundle("xtra", extra)
            setFragmentResult(key, b)
            dismiss()
            return
        }

        val target = targetFragment

        // A target that is not a NameInputListener gets the result through onActivityResult with
        // RESULT_OK, and action serves as its request code.
        if (target != null) {
            if (target is NameInputListener) {
                target.onNameEntered(targetRequestCode, name.toString(), itemIds, extra)
                dismiss()
                return
            }

            val intent = Intent()
            intent.putExtra("name", name.toString())
            if (hasItemIds) intent.putExtra("itemIds", itemIds)
            target.onActivityResult(action, Activity.RESULT_OK, intent)
            dismiss()
            return
        }

        // With no request key and no target, the result only goes out if the activity implements
        // NameInputListener; the dialog is dismissed either way.
        val activity = activity
        if (activity is NameInputListener) {
            activity.onNameEntered(action, name.toString(), itemIds, extra)
        }
        dismiss()
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nameET.windowToken, 0)
    }

    private fun onPositiveClick(di: DialogInterface, i: Int) {
        submitName()
    }

    private fun onNegativeClick(di: DialogInterface, i: Int) {
        hideKeyboard()
        dialog?.dismiss()
    }

    /**
     * Asks for the soft keyboard as soon as the dialog window exists and selects the suggested
     * text, so typing replaces it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        nameET.selectAll()
        nameET.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args: Bundle? = arguments ?: Bundle()
        // Missing arguments count as an empty bundle, so the view, title and buttons are always
        // built, and nameET is assigned inside this branch.
        if (args != null) {
            //Are we running in 'requestCode' or 'requestKey' mode?
            action = if (args.containsKey("action")) {
                args.getInt("action")
            } else {
                targetRequestCode
            }
            requestKey = args.getString("requestKey", null)

            if (args.containsKey("itemIds")) {
                itemIds = args.getLongArray("itemIds")
                hasItemIds = true
            }

            if (args.containsKey("xtra")) {
                extra = args.getBundle("xtra")
            }

            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }

            val v = layoutInflater.inflate(ResourceIdBlockA.dialogNameInput, null)
            builder.setView(v)

            nameET = v.findViewById(ResourceIds.etName)
            if (args.containsKey("name.hint")) {
                nameET.hint = args.getString("name.hint")
            }

            // Text saved by onSaveInstanceState wins over the "name.sug" argument, so input typed
            // before a rotation survives.
            if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
                nameET.setText(savedInstanceState.getString("name.sug"))
            } else if (args.containsKey("name.sug")) {
                nameET.setText(args.getString("name.sug"))
            }

            if (args.containsKey("cnclbl")) {
                builder.setCancelable(args.getBoolean("cnclbl"))
            }
            val posTxt = if (args.containsKey("bt.pos.txt")) {
                args.getString("bt.pos.txt")
            } else {
                getString(android.R.string.ok)
            }
            builder.setPositiveButton(posTxt) { dialog, which -> onPositiveClick(dialog, which) }
            val negTxt = if (args.containsKey("bt.neg.txt")) {
                args.getString("bt.neg.txt")
            } else {
                getString(android.R.string.cancel)
            }
            builder.setNegativeButton(negTxt) { dialog, which -> onNegativeClick(dialog, which) }
        }
        nameET.setOnEditorActionListener(this)
        return builder.create()
    }

    /**
     * Only IME_ACTION_DONE is consumed; returning false for other actions leaves them to the
     * default handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitName()
            return true
        }
        return false
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putString("name.sug", nameET.text.toString().trim())
    }

    companion object
}
