/*
 * Shows a message asking the user to install an app; the install button appears only when the
 * store package is installed, opens the store's details page, and logs any failure to start it
 * instead of throwing.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.util.ErrorLog
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.R
import AppRes.CommonStrings

class InstallEarthDialog : DialogFragment() {

    /**
     * Needs a non-null context; the double-bang throws when the fragment has no activity.
     */
    private fun isPlayStoreAvailable(ctx: Context?): Boolean = AppUtils.isPackageInstalled(ctx!!, "com.android.vending")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alert = AlertDialog.Builder(activity)
        alert.setMessage(R.string.msg_install_google_earth)
        if (isPlayStoreAvailable(activity)) {
            alert.setPositiveButton(CommonStrings.install) { _, _ ->
                try {
                    val uri = Uri.parse("market://details?id=com.google.earth")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                }
            }
        }
        // Cancel is always offered, so the dialog can be closed even without an install option.
        alert.setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
            dialogInterface.cancel()
        }
        return alert.create()
    }
}
