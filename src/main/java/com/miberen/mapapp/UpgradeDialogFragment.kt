/*
 * Shows an upgrade alert whose message and button action come from the fragment arguments set by
 * AppUtils. onCreateDialog reads the "piap" flag into piapMode and the optional "msg" text, then
 * passes the same arguments to the positive-button handler. With the flag set, that handler starts
 * a purchase when a "no" id is present and otherwise opens the purchase page. Without the flag, it
 * shows the map links dialog or the data URI, depending on AppUtils.shouldShowUpgrade. Dismissal
 * is passed on to the hosting activity when that activity listens for it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import AppRes.CommonStrings
import app.ui.MapLinksDialog
import app.util.DialogHelper
import app.util.logStacktrace

class UpgradeDialogFragment : DialogFragment() {

    /**
     * Set only in onCreateDialog, before any button can be clicked; stays false when the argument
     * is absent.
     */
    private var piapMode: Boolean = false

    private fun onPositiveClick(activity: FragmentActivity, args: Bundle?, di: DialogInterface, id: Int) {
        val layerProvider = MapSettings.getSpecifics(this.activity)
        if (piapMode) {
            val app = activity.application
            val ext = layerProvider.createDownloader(app)
            if (args != null && args.containsKey("no")) {
                if (ext is PurchasableProduct) {
                    ext.startPurchase(activity, args.getInt("no"), layerProvider.getDataUri())
                }
            } else {
                if (ext is PurchasableProduct) {
                    ext.openPurchaseUri(activity, layerProvider.getDataUri())
                }
            }
        } else {
            if (AppUtils.shouldShowUpgrade(activity)) {
                DialogHelper.show(this.activity, MapLinksDialog())
            } else {
                openUri(layerProvider.getDataUri())
            }
        }
    }

    private fun openUri(uri: Uri) {
        try {
            // Failures such as a missing viewer are only logged, so the click then does nothing
            // visible.
            startActivity(Intent( Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.logStacktrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var msg: String? = null

        val args = arguments
        if (args != null) {
            if (args.containsKey("piap")) piapMode = args.getBoolean("piap")
            if (args.containsKey("msg")) msg = args.getString("msg")
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.dlg_upgrade_title)
        if (msg != null) {
            builder.setMessage(msg)
        } else {
            builder.setMessage(R.string.dlg_upgrade_msg)
        }

        val activity = requireActivity()
        builder.setPositiveButton(CommonStrings.positive_button) { di, id -> onPositiveClick(activity, args, di, id) }

        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        val activity = activity
        // The hosting activity is told of each dismissal only if it implements OnDismissListener;
        // otherwise nothing is forwarded.
        if (activity is DialogInterface.OnDismissListener) {
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
        }
    }

    companion object
}
