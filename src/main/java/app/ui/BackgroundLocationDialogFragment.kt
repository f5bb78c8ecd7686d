/*
 * Shows a hint with two buttons. One opens SystemCheckActivity; the other skips and reports back
 * to the hosting activity when it implements ConfirmDialog.ConfigDialogListener.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import app.res.CommonStrings
import app.util.ErrorLog
import com.miberen.mapapp.Strings
import com.miberen.mapapp.SystemCheckActivity

@StabilityInferred(parameters = 1)
class BackgroundLocationDialogFragment : DialogFragment() {

    companion object {}

    /**
     * @return The [Dialog] instance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val adb = AlertDialog.Builder(act).apply {
            setMessage(Strings.systemCheckHint)

            setPositiveButton(CommonStrings.openSystemCheck) { _: DialogInterface, _: Int ->
                try {
                    // The intent is built with the builder's context. If launching fails, the
                    // error is only logged.
                    startActivity(Intent(context, SystemCheckActivity::class.java))
                    dismiss()
                } catch (ex: Exception) {
                    ErrorLog.logException(ex)
                }
            }
            setNeutralButton(CommonStrings.skip) { _: DialogInterface, _: Int ->
                if (act is ConfirmDialog.ConfigDialogListener) act.onPositiveButtonClicked(5675345, null)
                dismiss()
            }
        }
        return adb.create()
    }

}
