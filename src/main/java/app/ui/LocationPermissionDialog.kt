/*
 * Explains why fine location access is needed, and on OK asks the system for ACCESS_FINE_LOCATION
 * with the request code taken from the "reqCode" argument.
 */
package app.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ResourceIdBlockE

class LocationPermissionDialog : DialogFragment() {

    private var requestCode = -1

    private fun onGrantClick(di: DialogInterface, i: Int) {
        // The request goes through the host activity, so the grant result arrives at that
        // activity's permission callback with requestCode.
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
        dialog?.dismiss()
    }

    private fun onDismissClick(di: DialogInterface, i: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Creating the dialog without "reqCode" throws at once, rather than requesting with the
        // default -1.
        if (args == null || !args.containsKey("reqCode")) throw IllegalStateException("No request code given")
        requestCode = args.getInt("reqCode")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()

        val bldr = AlertDialog.Builder(ctx)
        bldr.setTitle(ResourceIdBlockE.locationPermissionTitle)
        bldr.setMessage(ResourceIdBlockE.locationPermissionMessage)

        bldr.setPositiveButton(android.R.string.ok) { di, i -> onGrantClick(di, i) }
        bldr.setNegativeButton(android.R.string.cancel) { di, i -> onDismissClick(di, i) }

        return bldr.show()
    }

}
