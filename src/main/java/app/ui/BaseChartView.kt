package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Base of progress dialogs: a horizontal progress bar with a percentage and a size text below it.
 * Subclasses fill the dialog in [initDialogContent]; the negative button (Cancel) calls
 * [cancelDownload]. Arguments: title, msg, bt.pos.visible / bt.neg.visible (default true).
 */
abstract class BaseChartView : DialogFragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var percentTextView: TextView
    private lateinit var sizeTextView: TextView

    fun getProgressBar(): ProgressBar = progressBar

    fun getPercentTextView(): TextView = percentTextView

    fun getSizeTextView(): TextView = sizeTextView

    /** Cancels the work whose progress is shown; true if there was work to cancel. */
    abstract fun cancelDownload(): Boolean

    /** Fills the dialog; false leaves the dialog without its content view. */
    abstract fun initDialogContent(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()

        progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
        percentTextView = TextView(ctx)
        sizeTextView = TextView(ctx)
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(progressBar)
            addView(percentTextView)
            addView(sizeTextView)
        }

        val builder = AlertDialog.Builder(ctx)
        args?.getString("title")?.let { builder.setTitle(it) }
        args?.getString("msg")?.let { builder.setMessage(it) }
        if (args == null || args.getBoolean("bt.pos.visible", true)) {
            builder.setPositiveButton(android.R.string.ok, null)
        }
        if (args == null || args.getBoolean("bt.neg.visible", true)) {
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> cancelDownload() }
        }

        if (initDialogContent(args, builder, content)) {
            builder.setView(content)
        }
        return builder.create()
    }
}
