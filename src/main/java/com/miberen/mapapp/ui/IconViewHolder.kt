/*
 * Caches the icon image and the selection-indicator view of one inflated map-icon row, so
 * IconAdapter can set them on each bind without searching again.
 */
package com.miberen.mapapp.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import AppRes.IdRes

/**
 * ViewHolder for the map-marker icon.
 */
class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(IdRes.icon)
    val selectionIndicator: View = itemView.findViewById(IdRes.selectionIndicator)
}
