/*
 * Shows a plain text summary of the capabilities held in the activity-scoped CapsViewModel and
 * rebuilds it whenever the capsInfo LiveData changes while the view exists; submitting succeeds
 * only once capabilities are loaded.
 */
package app.caps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.activityViewModels

/**
 * WMS wizard page showing what the capabilities tell about the service.
 */
class ServiceInfoPage : BaseCapsFragment() {

    private val capsViewModel: CapsViewModel by activityViewModels()

    private lateinit var tvInfo: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        tvInfo = TextView(ctx).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            setTextIsSelectable(true)
        }
        // Observing with viewLifecycleOwner ends the updates when the view is destroyed; LiveData
        // also delivers the current value when the observer becomes active, so the summary fills
        // in without a separate first call.
        capsViewModel.capsInfo.observe(viewLifecycleOwner) { showInfo() }
        return ScrollView(ctx).apply { addView(tvInfo) }
    }

    private fun showInfo() {
        val caps = capsViewModel.getCapsInfo()
        // Before capabilities arrive, the text is cleared instead of keeping an earlier summary.
        if (caps == null) {
            tvInfo.text = ""
            return
        }
        tvInfo.text = buildString {
            append("URL: ").append(capsViewModel.getUrl() ?: "").append('\n')
            append("Title: ").append(caps.title ?: "").append('\n')
            append("Version: ").append(caps.version).append('\n')
            append("GetMap: ").append(caps.getMapUrl ?: "").append('\n')
            append("Formats: ").append(caps.formats.joinToString(", ")).append('\n')
            // This is the count of all layers, group layers included, whereas the picker page
            // lists only the non-group ones.
            append("Layers: ").append(caps.layers.size)
        }
    }

    override fun onSubmit(cb: (result: PageResult) -> Unit) {
        // Success depends only on whether capabilities are present; this page stores nothing.
        cb(PageResult(capsViewModel.getCapsInfo() != null))
    }
}
