/*
 * Builds an alert that asks the user to turn on location and offers a button that opens the system
 * location settings. Title and message come from the fragment arguments when present, otherwise
 * from shared default strings.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import app.res.ids.SharedStrings
import app.util.ErrorLog

/**
 * Show the message, that the user has to switch on GPS/Locating.
 *
 */
@StabilityInferred(parameters = 1)
class GpsDialogFragment : DialogFragment() {

    companion object {}

    /**
     * @return The [AlertDialog] instance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        val args = arguments
        // Defaults are used only when there are no arguments at all; a bundle lacking "title" or
        // "msg" leaves that part empty instead of falling back to the defaults.
        if (args == null) {
            adb.setTitle(SharedStrings.locationSettingsTitle)
            adb.setMessage(SharedStrings.locationSettingsMessage)
        } else {
            if (args.containsKey("title")) adb.setTitle(args.getString("title"))
            if (args.containsKey("msg")) adb.setMessage(args.getString("msg"))
        }
        adb.setPositiveButton(SharedStrings.locationSettingsButton) { di: DialogInterface?, whichButton: Int ->
            try {
                val act: Activity? = activity
                act?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (ex: Exception) {
                Toast.makeText(adb.context, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                ErrorLog.logException(ex)
            }
        }
        adb.setNegativeButton(android.R.string.cancel) { di: DialogInterface, _: Int -> di.dismiss() }
        return adb.create()
    }
}
