/*
 * Shows the map's persistable overlays as a checkable list and toggles an overlay's visibility
 * when its row is tapped. onCreate takes the overlay manager from the host activity, but only when
 * that activity is a MapController. Without a manager, onCreateView returns no view and
 * refreshAdapter does nothing. The adapter kept in payload is rebuilt from the manager's current
 * overlays, and each row shows the manager's label and a check mark for visibility.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.overlay.MapOverlay
import resources.LayoutIds

class OverlayListFragment : BaseMapFragment<OverlayListFragment.OverlayAdapter>(), AdapterView.OnItemClickListener {

    private var overlayController: MapOverlayManager? = null
    private lateinit var listView: ListView

    /**
     * Must run after onCreateView, since listView is lateinit. clearChoices drops the ListView's
     * choice state left over from the old adapter.
     */
    fun refreshAdapter() {
        overlayController?.let {
            val pt = requireContext()
            payload = OverlayAdapter(pt, layoutInflater, it.getPersistableOverlays())
            listView.adapter = payload
            listView.clearChoices()
        }
    }

    /** Fills the list with the overlays of the map again. */
    override fun initContent() {
        refreshAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostActivity = activity
        val act = activity
        if (act is MapController) {
            overlayController = act.getOverlayManager(-1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an overlay manager there is nothing to list, so no view is created.
        val ctrl = overlayController ?: return null
        val pt = requireContext()

        val root = inflater.inflate(LayoutIds.overlayList, container, false)
        listView = root.findViewById(android.R.id.list)

        payload = OverlayAdapter(pt, inflater, ctrl.getPersistableOverlays())
        listView.adapter = payload
        listView.onItemClickListener = this
        listView.emptyView = root.findViewById(android.R.id.empty)

        return root
    }

    /**
     * small convenience routine.
     *
     * @param ctx the context
     * @param overlay the overlay instance.
     * @return the overlay label or an emtpy string -- never null.
     */
    private fun getOverlayLabel(ctx: Context, overlay:MapOverlay): String {
        return overlayController?.describeOverlay(ctx, overlay) ?: ""
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        payload?.getItem(position)?.let {
            // Asks the manager to flip the overlay's visibility. notifyDataSetChanged then redraws
            // the rows, so the check marks are read again from isVisible.
            overlayController?.setOverlayEnabled(it, !it.isVisible)
            payload?.notifyDataSetChanged()
        }
    }


    /**
     * Caches the row's CheckedTextView in the view's tag, so a recycled row needs no findViewById.
     */
    private class ViewHolder {
        lateinit var checkedTextView: CheckedTextView
    }

    /**
     * List adapter implementation for overlay list.
     */
    inner class OverlayAdapter(context: Context, private val inflater: LayoutInflater, overlays: List<MapOverlay>) : ArrayAdapter<MapOverlay>(context, -1, overlays) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View
            val holder: ViewHolder
            // reuse views
            if (convertView == null) {
                rowView = inflater.inflate(ResourceIdBlockA.listItemOverlay, parent, false)

                holder = ViewHolder()
                holder.checkedTextView = rowView.findViewById(android.R.id.text1)
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = rowView.tag as ViewHolder
            }

            // If the item is null, the row keeps the text and check state of the view it was
            // recycled from.
            val entry = getItem(position) as MapOverlay?
            entry?.let {
                holder.checkedTextView.text = getOverlayLabel(holder.checkedTextView.context, entry)
                holder.checkedTextView.isChecked = entry.isVisible
            }

            return rowView
        }

    }
}
