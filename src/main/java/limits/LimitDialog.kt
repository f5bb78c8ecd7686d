package limits

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.R

/**
 * Tells that a limit of the free version is reached (argument "subtitle" holds the text) and
 * offers the upgrade.
 */
class LimitDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val msg = arguments?.getString("subtitle") ?: act.getString(R.string.dlg_upgrade_msg)
        return AlertDialog.Builder(act)
            .setMessage(msg)
            .setPositiveButton(R.string.upgrade) { _, _ -> AppUtils.showPurchaseDialog(act) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
