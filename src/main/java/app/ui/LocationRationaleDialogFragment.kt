package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ResourceIdBlockE

/**
 * Explains, once, why track recording needs the location (also while the app is in the
 * background). Confirming it marks the explanation as seen; the user then starts the recording
 * again.
 */
class LocationRationaleDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        return AlertDialog.Builder(ctx)
            .setTitle(ResourceIdBlockE.locationPermissionTitle)
            .setMessage(ResourceIdBlockE.locationPermissionMessage)
            .setPositiveButton(android.R.string.ok) { _, _ -> markShown(ctx) }
            .create()
    }

    companion object {
        private const val PREF_KEY = "loc_rationale_shown"

        /**
         * true as long as the explanation has not been confirmed.
         */
        @JvmStatic
        fun shouldShow(ctx: Context): Boolean {
            return !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_KEY, false)
        }

        private fun markShown(ctx: Context) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF_KEY, true).apply()
        }
    }
}
