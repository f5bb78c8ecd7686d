package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialog fragments: a [DialogFragment] whose dialog has no window title
 * (the dialog layouts carry their own title view).
 */
open class BaseDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dlg
    }
}
