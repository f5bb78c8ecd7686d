/*
 * Builds share and export choice dialogs, plus a short text summary of a track. showFullOptions
 * and showBasicOptions fill a GroupData with one group per category through addOptionGroup, which
 * pairs the display labels with StringReturnValue entries holding each ShareOption name.
 * showDialog then packs the groups and the caller's action code into the fragment arguments and
 * shows the dialog in single-select mode. formatTrackSummary stands apart: it joins the segment
 * count, length and duration, with the values in bold tags.
 */
package app.util

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.ui.ExpandableListViewDialogFragment.StringReturnValue
import app.ui.ExpandableListViewDialogFragment
import app.util.ShareOptions.ShareOption
import com.miberen.mapapp.R
import geo.AggregatedTrack

object ShareDialogs {

    /**
     * Show a dialog, that shows all available share/export options.
     */
    fun showFullOptions(activity: FragmentActivity, action: Int) {
        val groups = ExpandableListViewDialogFragment.GroupData()
        // The CUSTOM entry is always added first, in its own group, ahead of the groups built from
        // ShareOptions.
        addOptionGroup(activity, groups, R.string.opt, listOf(ShareOption.CUSTOM))
        addOptionGroup(activity, groups, R.string.share_group_mime_content, ShareOptions.fullOptions(1))
        addOptionGroup(activity, groups, R.string.share_group_files, ShareOptions.fullOptions(2))
        addOptionGroup(activity, groups, R.string.other, ShareOptions.fullOptions(3))
        showDialog(activity, groups, action)
    }

    /**
     * Show a dialog, that shows most used of the available share/export options.
     */
    fun showBasicOptions(activity: FragmentActivity, action: Int) {
        val groups = ExpandableListViewDialogFragment.GroupData()
        addOptionGroup(activity, groups, R.string.opt, listOf(ShareOption.CUSTOM))
        addOptionGroup(activity, groups, R.string.share_group_mime_content, ShareOptions.basicOptions(1))
        addOptionGroup(activity, groups, R.string.share_group_files, ShareOptions.basicOptions(2))
        showDialog(activity, groups, action)
    }

    private fun showDialog(activity: FragmentActivity, groups: ExpandableListViewDialogFragment.GroupData, action: Int) {
        ExpandableListViewDialogFragment().apply {
            arguments = Bundle().apply {
                // Passing these values as arguments rather than fields lets them survive fragment
                // recreation; selection is limited to one item, and the positive button shows the
                // share text.
                putBoolean("multislct", false)
                putParcelable("groups", groups)
                putString("bt.pos.txt", activity.getString(R.string.share))
                putInt("action", action)
            }
            DialogHelper.showFragment(activity, this)
        }
    }

    /**
     * Adds a group with the labels of the given share options to the group data.
     */
    private fun addOptionGroup(activity: FragmentActivity, groups: ExpandableListViewDialogFragment.GroupData, titleRes: Int, options: List<ShareOption>) {
        val children = ArrayList<String>()
        // Labels and return values are built in the same pass, so index i in children matches
        // index i in the mapped list. CUSTOM uses a fixed string instead of ShareOptions.label.
        val goups = options.map {
            if (it == ShareOption.CUSTOM) {
                children.add(activity.getString(R.string.custom))
            } else {
                children.add(ShareOptions.label(activity, it))
            }
            // The return value holds the enum constant name, which identifies the chosen option.
            StringReturnValue(it.name)
        }
        groups.put(activity.getString(titleRes), children, ArrayList<ExpandableListViewDialogFragment.ReturnValue>(goups))
    }

    /**
     * For example, "5 km".wrapTag("b") gives "<b>5 km</b>".
     */
    private fun String.wrapTag(tag: String): String = "<$tag>$this</$tag>"

    /**
     * Format some relevant info about the given track.
     */
    fun formatTrackSummary(ctx: Context, trackMetrics: AggregatedTrack, separator: String = " "): String {
        val builder = StringBuilder()
        // The segment count is shown only for more than one segment. With 3 segments and the
        // default separator, the text starts with the plural string for 3 followed by a space.
        trackMetrics.segmentStats.size.also { sz ->
            if (sz > 1) {
                builder.append(ctx.resources.getQuantityString(R.plurals.segments, sz, sz))
                builder.append(separator)
            }
        }

        // Length and duration are always appended, each wrapped in b tags. The distance is
        // formatted with null as its second argument and then rendered with ctx.
        builder.append(ctx.getString(R.string.length)).append(": ")
            .append(UnitFormatter.formatDistance(trackMetrics.length, null).format(ctx).wrapTag("b"))
            .append(separator)
            .append(ctx.getString(R.string.duration)).append(": ")
            .append(UnitFormatter.formatDurationText(trackMetrics.duration).wrapTag("b"))

        return builder.toString()
    }
}
