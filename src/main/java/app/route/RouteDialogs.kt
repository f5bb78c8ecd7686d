/*
 * Builds and shows route-related dialogs and buttons: an edit dialog for a route's name and
 * description, an item picker for exporting routes, and label and route-type buttons inflated from
 * layouts. Dialog options travel as Bundle arguments under string keys that the receiving dialogs
 * read.
 */
package app.route

import AppRes.CommonStrings
import AppRes.DimenRes
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.routing.RouteLayouts
import app.routing.RouteProfileEntry
import app.ui.EnterMultiTextDialog
import app.ui.ItemPickerFragment
import app.util.DialogHelper
import com.miberen.mapapp.ResourceIdBlockE
import geo.RouteInfo

object RouteDialogs {

  /**
   * Hint and suggestion entries line up by position, so the dialog shows name and description
   * fields prefilled from routeInfo. ret.itemId carries the route id back with the result.
   */
  fun newRouteDialog(ctx: Context, routeInfo: RouteInfo, action: Int, focused: Int = 0): DialogFragment {
    val dlg = EnterMultiTextDialog()
    val b = Bundle()
    b.putInt("action", action)
    b.putString("title", ctx.getString(ResourceIdBlockE.routeDialogTitle))
    b.putStringArray(
      "text.hints", arrayOf(
        ctx.getString(CommonStrings.name),
        ctx.getString(CommonStrings.description)
      )
    )
    b.putStringArray(
      "text.sugs", arrayOf(
        routeInfo.name, routeInfo.description
      )
    )
    // The focused key is only present when nonzero, so 0 leaves the dialog's own default.
    if (focused != 0) {
      b.putInt("focused", focused)
    }
    b.putLong("ret.itemId", routeInfo.id)
    dlg.arguments = b

    return dlg
  }

  /**
   * Create a [Button] style as 'LabelButton'.
   */
  fun createLabelButton(ctx: Context, label: String, group: ViewGroup?): Button {
    return (LayoutInflater.from(ctx).inflate(RouteLayouts.labelButton, group, false) as Button).apply {
      text = label
      contentDescription = label
    }
  }

  /**
   * Create a button for a route type.
   */
  fun createRouteTypeButton(ctx: Context, routeType: RouteProfileEntry, collapsedMode: Boolean, group: ViewGroup?): Button {
    return (LayoutInflater.from(ctx).inflate(RouteLayouts.routeTypeButton, group, false) as Button).apply {
      // Collapsed mode shows only the first character, which needs a non-empty label;
      // contentDescription always keeps the full label.
      text = if (collapsedMode) routeType.label.subSequence(0, 1) else routeType.label
      contentDescription = routeType.label

      if (routeType.isSortOrderSet) {
        // routeType.sortOrder is passed as the drawable resource id; a null drawable leaves the
        // button without an icon.
        val icon = ContextCompat.getDrawable(ctx, routeType.sortOrder)
        if (icon != null) {
          val iconSize = ctx.resources.getDimensionPixelSize(DimenRes.buttonIconSize)
          icon.setBounds(0, 0, iconSize, iconSize)
          setCompoundDrawables(icon, null, null, null)
        }
        // Collapsed buttons get no gap between icon and text.
        if (collapsedMode) {
          compoundDrawablePadding = 0
        }
      }
    }
  }

  fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
    val dlg = ItemPickerFragment()
    val b = Bundle()
    // Differs from exportRoute only by the export_only flag; both pass item type 3 and the ids to
    // ItemPickerFragment.
    b.putBoolean("export_only", true)
    b.putInt("dbItemType", 3)
    b.putLongArray("dbItemIDs", routeIDs)
    dlg.arguments = b
    DialogHelper.showFromActivity(activity, dlg)
  }

  fun exportRoute(activity: FragmentActivity, routeId: Long) {
    val dlg = ItemPickerFragment()
    val b = Bundle()
    b.putInt("dbItemType", 3)
    b.putLongArray("dbItemIDs", longArrayOf(routeId))
    dlg.arguments = b
    DialogHelper.showFromActivity(activity, dlg)
  }

  fun showRouteDialog(fragment: Fragment, routeInfo: RouteInfo, action: Int, focused: Int = 0) {
    val ctx = fragment.requireContext()
    val dlg = newRouteDialog(ctx, routeInfo, action, focused)
    // action doubles as the request code, so the result comes back to fragment under the same
    // value that was placed in the dialog arguments.
    dlg.setTargetFragment(fragment, action)
    DialogHelper.showFromFragment(fragment, dlg)
  }


}
