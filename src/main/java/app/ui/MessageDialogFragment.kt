/*
 * Shows a battery-optimization message with two buttons. The neutral button's label depends on
 * BatteryOptimization.isBatteryPromptEnabled, and pressing it starts the ignore-optimizations
 * request. The positive button reports a fixed request code with null data to the activity when it
 * is a ConfirmDialog.ConfigDialogListener. Both buttons dismiss the dialog afterwards.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.res.ids.ResourceIdSetH
import app.util.BatteryOptimization
import com.miberen.mapapp.ResourceIdBlockE
import v.CommonStrings

class MessageDialogFragment : DialogFragment() {

    companion object {
        private fun MessageDialogFragment.onNeutralClicked(
            dialog: DialogInterface,
            which: Int,
            activity: FragmentActivity,
        ) {
            BatteryOptimization.requestIgnoreBatteryOptimizations(activity)
            this.dismiss()
        }
        private fun MessageDialogFragment.onPositiveClicked(
            @Suppress("UNUSED_PARAMETER") dialog: DialogInterface,
            @Suppress("UNUSED_PARAMETER") which: Int,
            activity: FragmentActivity,
        ) {
            // Activities that do not implement the listener get no callback; the dialog still
            // closes.
            if (activity is ConfirmDialog.ConfigDialogListener) {
                // request code reported to the hosting activity
                activity.onPositiveButtonClicked(23170, null)
            }
            this.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Captured once here and reused by both click handlers, so they act on the activity that
        // created the dialog.
        val activity = requireActivity()

        val b = AlertDialog.Builder(activity).setMessage(ResourceIdBlockE.batteryOptimizationMessage)

        // Only the neutral button's text depends on this; its click action is the same either way.
        val isBatteryPromptEnabled = BatteryOptimization.isBatteryPromptEnabled(activity)
        b.setNeutralButton(
            if (isBatteryPromptEnabled) ResourceIdBlockE.batteryOptimizationSettings else ResourceIdSetH.batteryOptimizationRequest,
        ) { dialog, which ->
            onNeutralClicked(
                dialog = dialog,
                which = which,
                activity = activity,
            )
        }

        b.setPositiveButton(CommonStrings.acknowledge) { dialog, which ->
            onPositiveClicked(
                dialog = dialog,
                which = which,
                activity = activity,
            )
        }

        return b.create()
    }
}
