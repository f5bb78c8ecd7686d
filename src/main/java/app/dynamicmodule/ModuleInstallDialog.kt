/*
 * Shows the download and install progress of one feature module in a dialog that tapping outside
 * cannot close. The dialog inflates its layout and binds the view model's title, progress, status
 * and finished streams to four views. It starts an install from its "modName" and "modTitle"
 * arguments only while the view model holds no module name. A recreated dialog therefore
 * re-observes the running session instead of starting a new one. Once the install finishes, the
 * dialog shows a success text unless the install failed, then dismisses itself one second later.
 */
package app.dynamicmodule

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.util.UnitFormatter
import com.miberen.mapapp.StringIds
import app.ui.BaseDialogFragment
import resources.Layouts
import resources.ViewIds
import java.text.DecimalFormat

/**
 * Shows a dialog to install a dynamic feature module
 *
 */
class ModuleInstallDialog : BaseDialogFragment() {

    private val viewModel: ModuleInstallViewModel by viewModels()

    /**
     * Formats a fraction as a percentage with one decimal, so 0.425 becomes "42.5%".
     */
    private val percentFormat: DecimalFormat = DecimalFormat("##0.0%")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.setCanceledOnTouchOutside(false)
        return dlg
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(Layouts.moduleInstallDialog, container, false)

        val titleTextView: TextView = view.findViewById(ViewIds.title)
        val progressBar: ProgressBar = view.findViewById(ViewIds.progressBar)
        val percentTextView: TextView = view.findViewById(ViewIds.percent)
        val sizeTextView: TextView = view.findViewById(ViewIds.details)

        viewModel.titleData.observe(viewLifecycleOwner, Observer { title ->
            setTitleText(titleTextView, title)
        })
        viewModel.progressData.observe(viewLifecycleOwner, Observer { percent ->
            updateProgress(progressBar, percentTextView, sizeTextView, percent)
        })
        viewModel.statusData.observe(viewLifecycleOwner, Observer { status ->
            setStatusText(sizeTextView, status)
        })
        viewModel.finishedData.observe(viewLifecycleOwner, Observer { finished ->
            onInstallFinished(sizeTextView, finished)
        })

        // startInstall sets moduleName, so after recreation this is non-null and no second request
        // is sent; without a "modName" argument nothing starts.
        if (viewModel.moduleName == null) arguments?.apply {
            getString("modName", null)?.let { modName ->
                val modTitle = getString("modTitle")
                viewModel.startInstall(modName, modTitle)
            }
        }

        return view
    }

    private fun setTitleText(view: TextView, title: String?) {
        // A null or blank title leaves the layout's own text in place.
        if (!title.isNullOrBlank())
            view.text = title
    }

    private fun updateProgress(
        progressBar: ProgressBar,
        percentTextView: TextView,
        sizeTextView: TextView,
        percent: Float?
    ) {
        // Progress can arrive while the fragment is detached, and formatting the size needs a
        // context, so the update is skipped then.
        val ctx = context ?: return
        // The fraction is scaled by 100 and truncated, so 0.425 sets the bar to 42.
        progressBar.progress = (percent!! * 100f).toInt()
        percentTextView.text = percentFormat.format(percent)
        // The details view shows the bytes downloaded so far; status and finish messages write to
        // the same view, and the next progress update overwrites them.
        sizeTextView.text = UnitFormatter.formatByteCount(ctx, viewModel.sizeBytes)
    }

    private fun setStatusText(sizeTextView: TextView, status: String?) {
        if (status.isNullOrBlank().not())
            sizeTextView.text = status
    }

    private fun onInstallFinished(sizeTextView: TextView, finished: Boolean) {
        if (finished) {
            // On failure the error text from statusData stays visible instead of the success text.
            if (!viewModel.failed) sizeTextView.setText(StringIds.module_installation_successful)
            // The delay keeps the final message readable; dismissAllowingStateLoss does not throw
            // if the host has already saved its state.
            sizeTextView.postDelayed({ dismissDialog() }, 1000L)
        }
    }

    private fun dismissDialog() {
        dismissAllowingStateLoss()
    }

    companion object
}
