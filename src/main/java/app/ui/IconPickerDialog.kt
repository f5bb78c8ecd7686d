/*
 * Shows a five-column grid of waypoint icons for one category and reports the tapped icon's id to
 * a ListActionDialog.ResultListener, trying the hosting activity before the target fragment. The
 * request code comes from the "action" argument, else the target request code, and the category
 * from "mapicons_cat", defaulting to Waypoint.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.WaypointIcons

class IconPickerDialog : DialogFragment(), IconAdapter.OnIconClickListener {

    override fun onIconSelected(iconId: Int) {
        // The when yields a pair whose first value is the listener; when neither host implements
        // ResultListener it yields null, nothing is delivered and the dialog stays open.
        when {
            activity is ListActionDialog.ResultListener -> (activity as ListActionDialog.ResultListener?) to true
            targetFragment is ListActionDialog.ResultListener -> (targetFragment as ListActionDialog.ResultListener?) to true
            else -> null
        }?.let { (it, _) ->
            it?.deliverResult(action, iconId, null)
            dialog?.dismiss()
        }
    }

    private var action = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var cat = WaypointIcons.IconCategory.Waypoint

        arguments?.let { args ->
            action = if (args.containsKey("action")) {
                args.getInt("action")
            } else targetRequestCode
            if (args.containsKey("mapicons_cat")) {
                // A code that fromCode does not resolve leaves the Waypoint default in place.
                WaypointIcons.IconCategory.fromCode(args.getInt("mapicons_cat"))?.let {
                    cat = it
                }
            }
        }

        val context = requireContext()

        val d = AlertDialog.Builder(context)
        d.setTitle(ResourceIdBlockE.titleIconPicker)

        val contentView = layoutInflater.inflate(ResourceIdBlockA.iconPickerLayout, null)
        val rv = contentView.findViewById<RecyclerView>(ResourceIds.recyclerView)
        rv.layoutManager = GridLayoutManager(context, 5)

        val mapIcons = WaypointIcons(context)
        val mapIconItems = mutableListOf<WaypointIcons.MapIcon>()
        for (type in WaypointIcons.getTypes(cat)) {
            // Every type listed for the category must have an icon, since a null from getIcon
            // throws through the non-null assertion.
            mapIconItems.add(mapIcons.getIcon(type)!!)
        }
        rv.adapter = IconAdapter(context, mapIconItems, this)

        d.setView(contentView)
        d.setNegativeButton(android.R.string.cancel, null)
        return d.create()
    }

    companion object
}
