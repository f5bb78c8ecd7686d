/*
 * Shows a list of MapIcon entries in a RecyclerView and tracks one selected icon by its type.
 * Binding shows the selection indicator only on icons whose type equals selectedId. A click
 * redraws the old and new rows and then reports the icon to the listener.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import AppRes.LayoutIds
import com.miberen.mapapp.WaypointIcons.MapIcon

/**
 * Adapter for managing the list of waypoint icons.
 *
 * @param inflater The layout inflater.
 * @param icons The map icons to show.
 * @param listener The click-listener.
 */
class IconAdapter(private val inflater: LayoutInflater, private val icons: List<MapIcon>, private var listener: OnIconSelectedListener? = null) :
        RecyclerView.Adapter<IconViewHolder>() {

    /**
     * Holds the type of the picked icon, not a row position; -1 means nothing has been picked yet.
     */
    private var selectedId: Int = -1
    private var previousPosition: Int = -1

    /**
     * Callback listener for registering a select-pick icon.
     */
    interface OnIconSelectedListener {
        fun onIconSelected(icon: MapIcon)
    }

    /**
     * Set the listener instance.
     */
    fun setListener(l: OnIconSelectedListener) {
        listener = l
    }

    override fun getItemCount() = icons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        return IconViewHolder(inflater.inflate(LayoutIds.mapIcon, parent, false))
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        bindIcon(holder, position)
    }

    private fun bindIcon(holder: IconViewHolder, position: Int) {
        val curIcon = icons[position]
        holder.icon.setImageResource(curIcon.drawableRes)
        holder.selectionIndicator.visibility = if (curIcon.type == selectedId) View.VISIBLE else View.GONE

        holder.icon.setOnClickListener { view ->
            onIconClicked(holder, this@IconAdapter, curIcon, view)
        }
    }

    private fun onIconClicked(
            holder: IconViewHolder,
            iconAdapter: IconAdapter,
            clickedIcon: MapIcon,
            view: View
    ) {
        // The position is read when the click happens, since the row may have moved after it was
        // bound.
        val adapterPosition = holder.absoluteAdapterPosition

        // Only the previously clicked row has to be redrawn to hide its indicator. If no earlier
        // position is recorded but a type is selected, that row's position is unknown, so every
        // row is rebound.
        if (iconAdapter.previousPosition != -1) {
            iconAdapter.notifyItemChanged(iconAdapter.previousPosition)
        } else if (iconAdapter.selectedId != -1) {
            iconAdapter.notifyDataSetChanged()
        }
        iconAdapter.selectedId = clickedIcon.type
        iconAdapter.notifyItemChanged(adapterPosition)
        iconAdapter.previousPosition = adapterPosition
        iconAdapter.listener?.onIconSelected(clickedIcon)
    }
}
