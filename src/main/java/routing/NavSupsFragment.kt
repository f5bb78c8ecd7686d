/*
 * Shows a panel of three stacked text views with the next instruction, remaining distance and
 * navigation state of each update passed to onNavigationUpdate. The latest update is kept, so a
 * view built later, or a resume after pause, redraws it at once. While paused, updates are stored
 * but not drawn; after stop they are dropped, and nothing in this class sets stopped back to
 * false.
 */
package routing

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.DistanceFormatter
import app.util.UnitFormatter
import navigation.NavigationUpdateInfo

/**
 * Navigation support shown above the map while a route is navigated: the navigation state, the
 * remaining distance and (when enabled) the next instruction. Updates are ignored while paused
 * and after [stop].
 */
class NavSupsFragment : Fragment() {

    private var showInstructions = true
    private var paused = false
    private var stopped = false
    private var lastUpdate: NavigationUpdateInfo? = null

    private var stateView: TextView? = null
    private var distanceView: TextView? = null
    private var instructionView: TextView? = null

    private val distanceFormatter = DistanceFormatter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        // Converts 8 dp to pixels; at density 2.0 the padding is 16 px on each side.
        val pad = (8 * ctx.resources.displayMetrics.density).toInt()
        fun label(sizeSp: Float) = TextView(ctx).apply {
            textSize = sizeSp
            setTextColor(Color.WHITE)
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.parseColor("#cc202020"))
        }
        instructionView = label(18f).also { layout.addView(it) }
        distanceView = label(16f).also { layout.addView(it) }
        stateView = label(12f).also { layout.addView(it) }
        // Replays an update that arrived before this view existed or before it was recreated.
        lastUpdate?.let { show(ctx, it) }
        return layout
    }

    override fun onDestroyView() {
        // Dropping the views makes the safe calls in show do nothing until onCreateView builds new
        // ones; lastUpdate is kept for that replay.
        stateView = null
        distanceView = null
        instructionView = null
        super.onDestroyView()
    }

    fun setShowInstructions(show: Boolean) {
        showInstructions = show
        // Only visibility changes here; the next show checks the label again.
        instructionView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun onNavigationUpdate(ctx: Context, info: NavigationUpdateInfo) {
        if (stopped) return
        lastUpdate = info
        if (!paused) show(ctx, info)
    }

    private fun show(ctx: Context, info: NavigationUpdateInfo) {
        stateView?.text = info.getState().getDisplayText(ctx)
        distanceView?.text =
            UnitFormatter.formatDistanceDefault(info.getRemainingDistance(), distanceFormatter).format(ctx)
        instructionView?.apply {
            text = info.getLabel() ?: ""
            // A null or empty label hides the view even with instructions on, so no blank row
            // takes space.
            visibility = if (showInstructions && !info.getLabel().isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        val ctx = context ?: return
        // Without an attached context there is nothing to draw into; paused is already cleared, so
        // the next update is shown normally.
        lastUpdate?.let { show(ctx, it) }
    }

    fun stop() {
        stopped = true
        lastUpdate = null
    }
}
