/*
 * Sizes the group grid and builds the group selection dialog. layoutColumns picks columns and rows
 * from orientation, tablet and small-screen flags. showGroupDialog turns the controller's menu
 * groups into a label list and a return-value list for each group. It packs these into a Bundle
 * with the title, the action and a return intent, then shows the fragment through DialogHelper.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.ui.ExpandableListViewDialogFragment
import app.util.DialogHelper
import app.util.ScreenUtils

object GroupDialogHelper {

    /**
     * @return first Int = horizontal items, second int = vertical item colums
     */
    fun layoutColumns(ctx: Context): Pair<Int, Int> {
        val res = ctx.resources
        val isLandscape = res.getBoolean(R.bool.isLandscape)
        val isTablet = res.getBoolean(R.bool.isTablet)
        // A smallest screen dimension of 320 or less counts as small. This only changes portrait
        // rows on non-tablets, from 5 to 4.
        val isSmall = (ScreenUtils.getMinScreenDimension(ctx) <= 320f)

        val itemViewColumns: Int
        val itemViewRows: Int
        // For example, a tablet in landscape gives 5 columns by 3 rows, and a phone in portrait
        // gives 2 by 5, or 2 by 4 if small.
        if (isTablet) {
            itemViewColumns = if (isLandscape) 5 else 3
            itemViewRows = if (isLandscape) 3 else 5
        } else {
            if (isSmall) {
                itemViewColumns = if (isLandscape) 3 else 2
                itemViewRows = if (isLandscape) 3 else 4
            } else {
                itemViewColumns = if (isLandscape) 3 else 2
                itemViewRows = if (isLandscape) 3 else 5
            }
        }

        return Pair(itemViewColumns, itemViewRows)
    }

    fun showGroupDialog(fa: FragmentActivity, dController: GroupController, i: Int, i1: Int, z: Boolean = false) {
        val groups = dController.getMenuGroups(fa, true)

        val dialog = ExpandableListViewDialogFragment()

        val bundle = Bundle()
        bundle.putString("title", fa.getString(R.string.field_selection_title, GroupController.getLabel(fa, i)))
        bundle.putInt("action", i1)
        // The header background colour is added only when z is true. Without it the key is absent
        // from the bundle.
        if (z) {
            bundle.putInt("grp0_bg_colot", ContextCompat.getColor(fa.applicationContext, R.color.group_header_bg))
        }
        val intent = Intent()
        // The field id i comes back inside the returnData intent under used_field. It also
        // supplies the title's label through getLabel.
        intent.putExtra("used_field", i)
        bundle.putParcelable("returnData", intent)

        val ggData = ExpandableListViewDialogFragment.GroupData()

        groups.forEach { group ->
            val lbels = ArrayList<String>(group.tmFields.size)
            val returnValues = ArrayList<ExpandableListViewDialogFragment.ReturnValue>(group.tmFields.size)

            // Labels and return values are filled at the same index, so position n in both lists
            // describes the same field.
            group.tmFields.forEachIndexed { index, groupItem ->
                lbels.add(index, groupItem.label)
                returnValues.add(index, ExpandableListViewDialogFragment.IntReturnValue(groupItem.fieldId))

            }

            ggData.put(group.name, lbels, returnValues)
        }

        bundle.putParcelable("groups", ggData)

        dialog.arguments = bundle

        DialogHelper.showDialog(fa, dialog)
    }
}
