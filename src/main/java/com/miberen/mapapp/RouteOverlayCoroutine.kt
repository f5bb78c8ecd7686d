/*
 * Shows routes on the map. Without a NavRoute it loads routeIds into the point-to-point overlay
 * and returns that call's result; with one, it shows the route on the navigable route overlay and
 * returns its bbox.
 */
package com.miberen.mapapp

import app.navigation.NavRoute
import navigation.NavigableRouteOverlay
import androidx.lifecycle.lifecycleScope
import geo.BoundingBox
import kotlinx.coroutines.launch
import kotlin.collections.listOf

internal suspend fun routeOverlayCoroutine(
    navRoute: NavRoute?,
    overlayManager: MapOverlayManager,
    routeIds: LongArray
): Any? {
    if (navRoute == null) {
        // point to point routes overlay
        val p2pRouteOverlay = overlayManager.getOverlay(10) as P2PRouteOverlay
        p2pRouteOverlay.isVisible = true
        return p2pRouteOverlay.loadRoutes(routeIds)
    }

    val routeID = navRoute.getRouteInfo()?.id ?: -1L
    // Removes the same route from an active overlay 10 so it is not drawn on both overlays.
    if (overlayManager.isOverlayActive(10)) {
        val p2pRouteOverlay = overlayManager.getOverlay(10) as P2PRouteOverlay
        p2pRouteOverlay.removeRoutes(listOf(routeID))
    }

    // navigable route overlay
    val fromLayer = overlayManager.getOverlay(29) as NavigableRouteOverlay
    fromLayer.isVisible = true
    fromLayer.setRoute(navRoute)
    return navRoute.getBBox()
}

/** Shows the routes [routeIds] (or the navigated [navRoute]) on the map of [activity] and zooms to them. */
internal fun showRoutesOnMap(activity: TileMapActivity, routeIds: LongArray, navRoute: NavRoute?) {
    activity.lifecycleScope.launch {
        val bbox = routeOverlayCoroutine(navRoute, activity.overlayManager, routeIds)
        if (bbox is BoundingBox) activity.zoomToBounds(bbox, 0, 18)
        activity.mapView.invalidate()
    }
}
