/*
 * Sets up a horizontal RecyclerView of waypoint icons for one category and passes the tapped icon
 * to cb. Types that the icon provider can't resolve are skipped, and addNone puts a placeholder
 * entry first.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import AppRes.DrawableRes
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.WaypointIcons.MapIcon

/**
 * For layouting and use a 'MapIcon' picker.
 */
class MapIconPicker(
        ctx: Context,
        recyclerView: RecyclerView,
        mapIconCategory: WaypointIcons.IconCategory,
        addNone: Boolean,
        cb: (mapIcon: MapIcon) -> Unit) {

    private val adapter: IconAdapter

    init {
        recyclerView.layoutManager = LinearLayoutManager(ctx).apply { orientation = LinearLayoutManager.HORIZONTAL }

        val iconProvider = WaypointIcons(ctx)
        val types = ArrayList<MapIcon>()
        WaypointIcons.getTypes(mapIconCategory).forEach { type ->
            iconProvider.getIcon(type)?.let { types.add(it) }
        }

        // For example, three resolved icons plus addNone give four entries, with the placeholder
        // at index 0.
        if (addNone) {
            // placeholder entry for "no icon" in front of the list
            types.add(0, MapIcon(ctx, -100, DrawableRes.noneIcon))
        }

        adapter = IconAdapter(LayoutInflater.from(ctx), types).apply {
            // Wraps the Kotlin lambda in the adapter's listener interface.
            setListener(object : IconAdapter.OnIconSelectedListener {
                override fun onIconSelected(mapIcon: MapIcon) {
                    cb.invoke(mapIcon)
                }
            })
        }
        recyclerView.adapter = adapter
    }
}
