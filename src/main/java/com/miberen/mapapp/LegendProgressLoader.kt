/*
 * Builds the map legend's groups off the main thread and then installs them in the fragment's
 * expandable list. Groups come in a fixed order: base tiled layer, tiled overlay, then waypoints,
 * tracks and routes from the overlay manager, each only when active. Views are updated back in the
 * caller's context, and only while the activity is alive.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.MapLegendFragment.LegendEntry
import com.miberen.mapapp.MapLegendFragment.LegendGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.overlay.MapStateHolder
import layers.TrackOverlay
import overlays.WaypointOverlay
import res.CommonStrings
import app.util.DeviceUtils

class LegendProgressLoader(
    private val activity: FragmentActivity,
    private val fragment: MapLegendFragment,
    private val mapView: MapView,
    private val context: Context,
    private val mapActivity: TileMapActivity
) {

    /**
     * Must run in a coroutine whose context may touch views, since everything after the
     * withContext block changes the fragment's list, adapter and visibility.
     */
    suspend fun loadProgress() {
        val list = withContext(Dispatchers.Default) {
            val legendElements = ArrayList<LegendGroup>()
            // add the group for the map.
            var tiledMapLayer = mapView.tiledMapLayer
            if (tiledMapLayer != null) {
                // The base layer and the overlay each become one group built from their tile list;
                // the order of calls here sets the list order.
                val tileList = tiledMapLayer.createTileList(context)
                fragment.addLayerGroup(legendElements, tiledMapLayer, tiledMapLayer.getLocalizedName(context), tileList)
            }

            tiledMapLayer = mapView.tiledOverlay
            if (tiledMapLayer != null) {
                val tileList = tiledMapLayer.createTileList(activity)
                fragment.addLayerGroup(legendElements, tiledMapLayer, tiledMapLayer.getLocalizedName(context), tileList)
            }

            // go over all map overlays and add the info to the list.
            val mgr = MapController.getOverlayManager(mapActivity)
            if (mgr != null) {
                // waypoint overlay
                if (mgr.isOverlayActive(2)) {
                    // Overlay 2 is cast to WaypointOverlay; each waypoint becomes one entry named
                    // after it, and no group is added when there are none.
                    val ovl = mgr.getOverlay(2) as WaypointOverlay
                    val items = ovl.waypoints
                    if (items.isNotEmpty()) {
                        val group = LegendGroup(fragment.getString(AppStrings.waypoints))
                        for (item in items) {
                            val entry = LegendEntry()
                            entry.item = item
                            entry.name = item.name
                            group.entries += entry
                        }
                        legendElements += group
                    }
                }

                // track overlay
                if (mgr.isOverlayActive(3)) {
                    val ovl = mgr.getOverlay(3) as TrackOverlay
                    // A group is added whenever the track count is positive, even if trackIds is
                    // null or empty, in which case it has no entries.
                    if (ovl.trackIdCount > 0) {
                        val group = LegendGroup(fragment.getString(AppStrings.tracks))
                        val tracks = ovl.trackIds
                        if (!tracks.isNullOrEmpty()) {
                            for (trackId in tracks) {
                                // Unknown track ids still give an entry: its item is null and its
                                // name empty, but the overlay colour is kept.
                                val t = fragment.trackStore.getTrackById(trackId.toLong())
                                val entry = LegendEntry()
                                entry.item = t
                                entry.name = t?.name ?: ""
                                entry.setColor(ovl.getTrackColor(trackId.toLong()))
                                group.entries += entry
                            }
                        }
                        legendElements += group
                    }
                }

                // route overlay
                if (mgr.isOverlayActive(10)) {
                    val ovl = mgr.getOverlay(10) as P2PRouteOverlay
                    if (ovl.getRouteCount() > 0) {
                        val group = LegendGroup(fragment.getString(CommonStrings.routes))
                        val rids = ovl.getRouteIds()
                        // Routes are looked up in one call by their ids; each entry's colour comes
                        // from the overlay by route id.
                        val routes = fragment.routeStore.findRoutes(rids)
                        routes!!.forEach {
                            val entry = LegendEntry()
                            entry.item = it
                            entry.name = it.name
                            entry.setColor(ovl.getRouteColor(it.id))
                            group.entries += entry
                        }
                        legendElements += group
                    }
                }

                // features overlay, contributes no legend entries
                if (mgr.isOverlayActive(27)) {
                    val ovl = mgr.getOverlay(27) as MapStateHolder
                }
            }
            legendElements
        }

        // The result is dropped if the activity went away while the list was built, so no views of
        // a gone activity are touched.
        if (DeviceUtils.isActivityAlive(activity)) {
            val inflater: LayoutInflater = activity.layoutInflater
            if (!list.isEmpty()) {
                fragment.adapter = com.miberen.mapapp.ExpandableListAdapter2(activity, mapView, inflater, list)
                fragment.listView.setAdapter(fragment.adapter)
                fragment.listView.setOnChildClickListener(fragment)
                // Every group is expanded except the first when the fragment shows a header; e.g.
                // with three groups and a header only groups 1 and 2 open.
                for (idx in list.indices) {
                    if (idx == 0 && fragment.isHeaderShown)
                        continue
                    fragment.listView.expandGroup(idx, true)
                }
                fragment.tvNoItems.visibility = if (!list.isEmpty()) View.GONE else View.VISIBLE
            }
            // The progress indicator is hidden whether or not any group was found.
            fragment.progressContainer.visibility = View.GONE
        }
    }
}
