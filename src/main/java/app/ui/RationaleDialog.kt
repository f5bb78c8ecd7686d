package app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Explains why a permission is needed before asking for it. Arguments: "permission" (the
 * permission name) and "reqCode" (request code of the permission request that OK starts).
 */
class RationaleDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val permission = args.getString("permission") ?: ""
        val reqCode = args.getInt("reqCode")
        val label = permission.substringAfterLast('.').replace('_', ' ').lowercase()
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.permission_rationale, label))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (permission.isNotEmpty()) {
                    ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), reqCode)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
