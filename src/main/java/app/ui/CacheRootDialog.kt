/*
 * Offers to store the secondary external storage directory as the cache root in the default shared
 * preferences. onCreateDialog builds a message that names the current path and the secondary path,
 * with a placeholder when the secondary path is missing. The buttons report back to a hosting
 * activity that implements ConfirmDialog.ConfigDialogListener, using the action code taken from the
 * arguments or from targetRequestCode. The neutral button opens an external page through a VIEW
 * intent.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import AppRes.CommonStrings
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.ResourceIdBlockE

/**
 * Offers to use the secondary external storage as cache root.
 */
class CacheRootDialog : DialogFragment() {

    private var action = 0

    private fun onConfirmClick(di: DialogInterface, i: Int) {
        saveCacheRoot()
    }

    private fun onCancelClick(di: DialogInterface, i: Int) {
        val parent = activity
        if (parent is ConfirmDialog.ConfigDialogListener) {
            parent.onNegativeButtonClicked(action, null)
        }
    }

    private fun onNeutralClick(di: DialogInterface, i: Int) {
        val intent = Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/apps/kitkat_sdcard.html"))
        startActivity(intent)
    }

    /**
     * Used only when "bt.pos.txt" replaces the positive button. It confirms to the activity
     * without saving any path.
     */
    private fun onPositiveAltClick(di: DialogInterface, i: Int) {
        val parent = activity
        if (parent is ConfirmDialog.ConfigDialogListener) {
            parent.onPositiveButtonClicked(action, null)
        }
    }

    /**
     * Writes the path under "sdcard.cache.root" and toasts it. If no secondary directory exists,
     * nothing is written and a not-found toast is shown, but onPositiveButtonClicked is still called.
     */
    private fun saveCacheRoot() {
        context?.also { ctx ->
            val sec = AppUtils.getSecondaryExternalDir(ctx)
            if (sec != null) {
                val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
                sp.edit {
                    putString("sdcard.cache.root", sec.absolutePath)
                }
                Toast.makeText(activity, sec.absolutePath, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, CommonStrings.secondaryStorageNotFound, Toast.LENGTH_SHORT).show()
            }

            val parent = activity
            if (parent is ConfirmDialog.ConfigDialogListener) {
                parent.onPositiveButtonClicked(action, null)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val args = arguments

        val ctx = requireContext()

        action = if(args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode

        // A "path" argument is required to be non-null once its key is present; otherwise the root
        // storage directory is shown as the current path.
        val path = if (args != null && args.containsKey("path")) args.getString("path")!! else AppUtils.getRootStorageDir(ctx).absolutePath
        builder.setTitle(getString(ResourceIdBlockE.cacheRootTitle))
        val sec = AppUtils.getSecondaryExternalDir(ctx)
        val secondaryPath = sec?.absolutePath ?: "< ${getString(ResourceIdBlockE.notAvailable)} >"
        val msg = getString(ResourceIdBlockE.cacheRootMessage, path, secondaryPath)
        builder.setMessage(msg)

        builder.setPositiveButton(ResourceIdBlockE.useSecondaryStorage) { di, i -> onConfirmClick(di, i) }

        val negTxt = if (args != null && args.containsKey("bt.neg.txt")) {
            args.getString("bt.neg.txt")
        } else {
            getString(android.R.string.cancel)
        }
        builder.setNegativeButton(negTxt) { di, i -> onCancelClick(di, i) }
        builder.setNeutralButton(ResourceIdBlockE.moreInfo) { di, i -> onNeutralClick(di, i) }

        // Setting the positive button a second time replaces the save action set above, so with
        // this argument the confirm button only notifies the activity.
        if (args != null && args.containsKey("bt.pos.txt")) {
            builder.setPositiveButton(args.getString("bt.pos.txt")) { di, i -> onPositiveAltClick(di, i) }
        }
        return builder.create()
    }

    companion object
}
