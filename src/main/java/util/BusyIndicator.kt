/*
 * Adds or removes a centered, indeterminate spinner in the activity's content view, finding it
 * again by its tag.
 */
package util

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Shows or hides an indeterminate progress spinner above the content of an activity while it is
 * busy with background work.
 */
object BusyIndicator {

    private const val TAG = "busy_indicator"

    fun set(activity: Activity, busy: Boolean) {
        // Returns without effect if the activity has no content view yet.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The tag lookup makes repeated calls harmless: busy twice adds one spinner, and idle
        // without a spinner does nothing.
        val existing = content.findViewWithTag<ProgressBar>(TAG)
        if (busy) {
            if (existing == null) {
                val bar = ProgressBar(activity).apply {
                    isIndeterminate = true
                    tag = TAG
                }
                content.addView(
                    bar, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                )
            }
        } else if (existing != null) {
            content.removeView(existing)
        }
    }
}
