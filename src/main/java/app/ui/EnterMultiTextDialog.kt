/*
 * Shows a dialog with one text field per hint passed in the arguments, and returns the trimmed
 * texts when the user taps OK or presses Done on the last field. onCreateDialog reads the
 * arguments, builds the rows and fills editTexts, which every later method relies on. Prefill text
 * comes from saved state first and then from the arguments, so edits survive recreation.
 * submitInput hands the texts, along with any echoed item id or parcel, to the first available
 * receiver: a fragment result under reqKey, then the host activity as EnterMultiTextListener, then
 * the target fragment. onSaveInstanceState stores the current texts and the focused row for the
 * next onCreateDialog.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.LineClipper
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputLayout
import res.DimenRes

class EnterMultiTextDialog : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * When set from "reqKey", results go out through the fragment result API, and the listener and
     * target-fragment routes are skipped.
     */
    private var resultKey: String? = null
    /**
     * hasItemId and hasParcel record whether the caller passed these values, so they are copied
     * into the returned Bundle only when present.
     */
    private var hasItemId = false
    private var resultItemId = 0L
    private var hasParcel = false
    private var resultParcel: Parcelable? = null
    /**
     * Passed only to an activity listener; the target-fragment route reports targetRequestCode
     * instead.
     */
    private var requestAction: Int = -1

    /**
     * Kept in row order, so an index here matches the same index in the hints, suggestions, lines
     * and saved focus index.
     */
    private val editTexts = ArrayList<EditText>()

    /**
     * -1 means the caller asked for no particular row; onActivityCreated then focuses the last
     * row.
     */
    private var focusedIndex = -1

    interface EnterMultiTextListener {
        fun onNamesEntered(requestAction: Int, names: Array<String>, returnArgs: Bundle)
    }

    /**
     * Returns without delivering anything once the fragment is detached from its activity.
     */
    private fun submitInput() {
        val ctx = activity ?: return

        hideKeyboard()

        // One entry per row, in row order, with surrounding whitespace removed, e.g. " Home "
        // becomes "Home".
        val texts = Array(editTexts.size) {
            editTexts[it].text.toString().trim()
        }

        val returnArgs = Bundle()
        if (hasItemId) returnArgs.putLong("ret.itemId", resultItemId)
        if (hasParcel) returnArgs.putParcelable("ret.parc", resultParcel)

        val reqKey = resultKey
        if (reqKey != null) {
            returnArgs.putStringArray("names", texts)
            parentFragmentManager.setFragmentResult(reqKey, returnArgs)
            dismiss()
        } else if (ctx is EnterMultiTextListener) {
            ctx.onNamesEntered(requestAction, texts, returnArgs)
            dismiss()
        } else {
            val target = targetFragment
            if (target != null) {
                if (target is EnterMultiTextListener) {
                    target.onNamesEntered(targetRequestCode, texts, returnArgs)
                    dismiss()
                    return
                } else {
                    // A target that is not a listener gets the item id, parcel and "names" as
                    // Intent extras with RESULT_OK.
                    val i = Intent()
                    i.putExtras(returnArgs)
                    i.putExtra("names", texts)
                    target.onActivityResult(targetRequestCode, Activity.RESULT_OK, i)
                }
            }
            dismiss()
        }
    }

    /**
     * Every row lives in the dialog's window, so the last row's token is enough to close the
     * keyboard for all of them.
     */
    private fun hideKeyboard() {
        if (editTexts.isNotEmpty()) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editTexts.last().windowToken, 0)
        }
    }

    private fun onPositiveClick(di: DialogInterface, i: Int) {
        submitInput()
    }

    /**
     * Cancel only closes the dialog; no receiver is notified.
     */
    private fun onNegativeClick(di: DialogInterface, i: Int) {
        hideKeyboard()
        dialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (editTexts.isNotEmpty()) {
            // An out-of-range index falls back to the last row, e.g. with 3 rows and "focused" =
            // 5, row 2 is selected.
            val focused = if (focusedIndex == -1 || focusedIndex >= editTexts.size) editTexts.last() else editTexts[focusedIndex]
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            focused.selectAll()
            focused.requestFocus()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bldr = AlertDialog.Builder(activity)

        // Arguments are read here rather than in onCreate, so the fields are filled again each
        // time the dialog is rebuilt.
        arguments?.let {
            requestAction = it.getInt("action")
            resultKey = it.getString("reqKey")
            if (it.containsKey("ret.itemId")) {
                resultItemId = it.getLong("ret.itemId")
                hasItemId = true
            }
            if (it.containsKey("ret.parc")) {
                resultParcel = it.getParcelable("ret.parc")
                hasParcel = true
            }
            if (it.containsKey("focused")) {
                focusedIndex = it.getInt("focused")
            }

            if (it.containsKey("title")) bldr.setTitle(it.getString("title"))
        }

        val inflater = layoutInflater

        val margins = resources.getDimensionPixelSize(DimenRes.dialogPadding)

        val container = LinearLayout(context)
        val wmlp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        container.setPadding(margins, margins, margins, margins)
        container.layoutParams = wmlp
        container.orientation = LinearLayout.VERTICAL

        arguments?.let { args ->
            if (args.containsKey("text.hints")) {
                val hints = args.getStringArray("text.hints")

                val suggestions = when {
                    // Saved texts take precedence over the caller's suggestions, so edits made
                    // before recreation are not replaced.
                    savedInstanceState != null && savedInstanceState.containsKey("text.sugs") -> savedInstanceState.getStringArray("text.sugs")
                    args.containsKey("text.sugs") -> args.getStringArray("text.sugs")
                    else -> null
                }

                val lines = if (args.containsKey("lines")) {
                    args.getIntArray("lines")
                } else null

                hints?.let { hs ->
                    val last = hs.size - 1

                    hs.forEachIndexed { index, s ->
                        val view = inflater.inflate(ResourceIdBlockA.inputRowLayout, container, true)
                        // each row gets fresh ids so the next lookup finds the newly inflated row
                        val textInputLayout = view.findViewById<TextInputLayout>(ResourceIds.textInputLayout)
                        textInputLayout.id = LineClipper.idGenerator.nextId()
                        val editText = view.findViewById<EditText>(ResourceIds.editText)
                        editText.id = LineClipper.idGenerator.nextId()
                        textInputLayout.hint = s

                        // When there are fewer suggestions than hints, the remaining rows start
                        // empty.
                        if (suggestions != null && index < suggestions.size) {
                            val sug = suggestions[index]
                            editText.setText(sug)
                        }

                        if (lines != null && index < lines.size) {
                            lines[index].let { line ->
                                if (line > 0) {
                                    if (line == 1) {
                                        editText.isSingleLine = true
                                        editText.filters = arrayOf(InputFilter.LengthFilter(32))
                                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                    } else {
                                        editText.setLines(line)
                                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                        editText.filters = arrayOf(InputFilter.LengthFilter(line * 32))
                                    }
                                    editText.ellipsize = TextUtils.TruncateAt.END
                                }
                            }
                        }

                        editText.setOnEditorActionListener(this)
                        // Every row except the last offers Next, and the last offers Done. With 3
                        // hints, rows 0 and 1 move forward and row 2 submits through
                        // onEditorAction.
                        if (index < last) {
                            editText.imeOptions = EditorInfo.IME_ACTION_NEXT
                        } else {
                            editText.imeOptions = EditorInfo.IME_ACTION_DONE
                        }

                        editTexts.add(editText)
                    }
                }
            }
        }
        bldr.setView(container)

        // Uses the caller's "bt.pos.txt" label if given, otherwise the platform OK string.
        val posTitle = if (arguments?.containsKey("bt.pos.txt") == true) {
            arguments?.getString("bt.pos.txt")
        } else getString(android.R.string.ok)
        bldr.setPositiveButton(posTitle) { di, i -> onPositiveClick(di, i) }
        bldr.setNegativeButton(android.R.string.cancel) { di, i -> onNegativeClick(di, i) }

        if (editTexts.size > 0) {
            // Restores focus only when the saved index is within the current row count; without
            // saved state the first row gets focus.
            if (savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                val index = savedInstanceState.getInt("focus.index")
                if (index >= 0 && index < editTexts.size) {
                    editTexts[index].requestFocus()
                }
            } else {
                editTexts[0].requestFocus()
            }
        }

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return bldr.create()
    }

    /**
     * Only Done submits. Returning false for other actions lets the system handle them, for
     * example moving focus on Next.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitInput()
            return true
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Index of the first row holding focus, or null when none does, in which case no
        // "focus.index" is written.
        val focusedEditText = editTexts.mapIndexed { index, editText ->
            if (editText.hasFocus()) index else -1
        }.filter { it != -1 }.firstOrNull()

        val editTextStrings =
                Array(editTexts.size) {
                    editTexts[it].text.toString()
                }

        // Texts are saved untrimmed under "text.sugs", the key onCreateDialog checks first when
        // prefilling rows.
        outState.putStringArray("text.sugs", editTextStrings)
        focusedEditText?.let { v -> outState.putInt("focus.index", v) }
    }
}
