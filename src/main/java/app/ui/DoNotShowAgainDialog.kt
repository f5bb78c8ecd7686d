/*
 * Shows a message with an OK button and a checkbox whose state is written to a private preference
 * file under a key chosen by the caller. Callers check shouldShow with the same key before showing
 * the dialog. The stored value is the inverse of the checkbox, so a checked box stores false and
 * shouldShow then returns false.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.Layouts
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.Strings

/**
 * Simple dialog, that displays a message and has a switch to make the app not show it the next time.
 *
 */
@StabilityInferred(parameters = 1)
class DoNotShowAgainDialog : DialogFragment() {

    companion object {
        /**
         * Check, if the dialog should be shown at all, based on the shared preference key.
         *
         * @param a The [FragmentActivity].
         * @param prefKey The "do not show again"-key, defined by the caller.
         * @return True by default or if nothing else has been stored. False, if the dialog should not be shown.
         */
        fun shouldShow(a: FragmentActivity, prefKey: String): Boolean {
            val prefs = prefs(a)
            // A key that has never been written reads as true, so the dialog counts as showable
            // until a checkbox state has been saved under that key.
            return prefs.getBoolean(prefKey, true)
        }

        private fun prefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("dlg_cb", Context.MODE_PRIVATE)
        }
    }

    private fun saveDoNotShowAgain(prefKey: String?, flag: Boolean) {
        with(prefs(requireContext()).edit()) {
            putBoolean(prefKey, !flag)
            apply()
        }
    }

    /**
     * @return A configured [Dialog] instance. Throws, if the pref key argument is missing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adb = AlertDialog.Builder(activity)
        val args = arguments
        // The pref key is required because every save below writes under it; without it, creating
        // the dialog fails.
        if (args == null || !args.containsKey("pref_key")) throw IllegalArgumentException("the BKEY_PREF_KEY_TEXT must be set!")

        args.apply {
            if (containsKey("title")) adb.setTitle(getString("title"))
            // A char sequence under "msg_cs" takes precedence over a plain "msg" string, so a
            // message with styled spans is passed through unchanged.
            if (containsKey("msg_cs")) {
                adb.setMessage(getCharSequence("msg_cs"))
            } else if (containsKey("msg")) {
                adb.setMessage(getString("msg"))
            }
        }

        // The null listener means OK only closes the dialog. The checkbox state needs no saving
        // here, because it is persisted as soon as it changes.
        adb.setPositiveButton(android.R.string.ok, null)
        val prefKey = args.getString("pref_key")
        val v = layoutInflater.inflate(Layouts.dialogCheckbox, null)
        val cb = v.findViewById<CheckBox>(ResourceIds.checkbox)
        // set the text
        if (args.containsKey("cb.text")) cb.text = args.getString("cb.text") else cb.setText(Strings.doNotShowAgain)
        // set the state from arguments, checked by default
        if (args.containsKey("res.cb.state")) cb.isChecked = args.getBoolean("res.cb.state") else cb.isChecked = true
        // checked == do not show again
        saveDoNotShowAgain(prefKey, cb.isChecked)

        // Because the initial state is saved before any click, a box that starts checked already
        // records do-not-show, even if the user just taps OK. Checked is the default when
        // "res.cb.state" is absent. This listener then overwrites the stored value on every
        // toggle.
        cb.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean -> saveDoNotShowAgain(prefKey, isChecked) }
        adb.setView(v)
        return adb.create()
    }
}
