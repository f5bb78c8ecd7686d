/*
 * Sorts search results by type and sends each group to its display: type 1 to the waypoint
 * overlay, type 2 to the activity's track ids, type 3 to loadTracks, and the rest to the search
 * results overlay. Any waypoint or track group clears flag, and a single waypoint or type-2 track
 * opens the details sheet. The return value is the map target: a zoom-16 center on a lone item,
 * which also becomes selectedRef, or a zoom target around all items.
 */
package com.miberen.mapapp

import app.search.SearchResult
import app.waypoints.SearchResultsOverlay
import app.waypoints.WaypointOverlay
import geo.BoundingBox
import geo.Waypoint
import kotlin.jvm.internal.Ref

private suspend fun itemSplitCoroutine(
    items: List<SearchResult>,
    flag: Ref.BooleanRef,
    activity: TileMapActivity,
    selectedRef: Ref.ObjectRef<SearchResult?>
): Any? {
    // WPTs
    val (wpts, others1) = items.partition { it.getType() == 1 }
    if (wpts.isNotEmpty()) {
        flag.element = false

        val result = mutableListOf<Waypoint>()
        for (item in wpts) {
            // Ids with no stored waypoint are skipped, so result may be shorter than wpts.
            activity.appComponent.getWaypoint(item.getItemId())?.let { wpt -> result.add(wpt) }
        }
        // waypoints overlay
        val wptOverlay = activity.getOverlayManager()?.getOverlay(2) as WaypointOverlay?
        wptOverlay?.setWaypoints(result)

        // if there's exactly 1 waypoint in the answer -> use a bottom sheet to display it
        if (result.size == 1) {
            val frag = activity.getDetailsSheet()
            frag?.showFeatureSheet(result.first().id)
        }
    }

    // TRKs
    val (trksOld, others2) = others1.partition { it.getType() == 2 }
    if (trksOld.isNotEmpty()) {
        flag.element = false

        val trkIds = trksOld.map { it.getItemId() }.toLongArray()
        activity.setTrackIds(trkIds, false)

        // if there's exactly 1 Trk in the answer -> use a bottom sheet to display it
        if (trkIds.size == 1) {
            val frag = activity.getDetailsSheet()
            frag?.showTrackSheet(trkIds.first())
        }
    }

    // TRKs by ID
    val (trksNew, others3) = others2.partition { it.getType() == 3 }
    if (trksNew.isNotEmpty()) {
        flag.element = false
        activity.loadTracks(trksNew.map { it.getItemId() }.toLongArray())
    }

    if (others3.isNotEmpty()) {
        // search results overlay
        val searchResultsOverlay = activity.getOverlayManager()?.getOverlay(28) as SearchResultsOverlay?
        searchResultsOverlay?.setResults(others3)
    }

    // An empty list returns null and leaves selectedRef untouched.
    return if (items.size == 1) {
        val result = items.first()
        selectedRef.element = result
        TileMapActivity.CenterZoom(result, 16)
    } else if (items.size > 1) {
        activity.getZoomTarget(BoundingBox.fromPointList(items), -1)
    } else null
}
