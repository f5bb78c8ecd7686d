/*
 * Previews the route navigation style on a live map while the user edits its preferences. Once the
 * map is ready, drawRoute builds a NavigableRouteOverlay overlay, loads either the route passed by id or
 * the newest stored route on the IO dispatcher, and zooms to it. With no stored route it draws a
 * sample line instead. Line-width changes and colors chosen in the fragment are pushed into that
 * same overlay, each followed by a map refresh.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StyleDefaults
import app.bulkdownload.RouteDatabase
import geo.BoundingBox
import geo.GeoPoint
import geo.RouteInfo
import geo.RouteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.NavigableRouteOverlay
import app.routeimport.RouteImporter

class V11RouteNavigationStylePreferenceActivity : PreferenceHostActivity(ResourceIdBlockA.routeNavigationStylePrefsLayout) {

    /**
     * Null until drawRoute's coroutine runs, so width and color updates arriving before then only
     * refresh the map.
     */
    private var styleOverlay: NavigableRouteOverlay? = null
    private lateinit var navigationStyleFragment: V11RouteNavigationStylePreferenceFragment
    /**
     * -1 means no route was requested, and drawRoute then falls back to the newest stored route.
     */
    private var routeId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        navigationStyleFragment =
            supportFragmentManager.findFragmentById(ResourceIds.routeNavigationStylePrefsFragment) as V11RouteNavigationStylePreferenceFragment

        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null) return
        val ctx = applicationContext
        // Only the width key is handled here; color changes reach the overlay through applyColor
        // instead.
        if (key == "pref_route_nav_style_line_width_int") {
            val width = StyleDefaults.getRouteNavLineWidth(ctx, sharedPreferences)
            styleOverlay?.setLineWidth(width)
            getMapController().refresh()
        }
    }

    private fun drawRoute(mapView: MapView) {
        val ctx = applicationContext

        val routeRepo = RouteDatabase.getOrCreate(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            styleOverlay = NavigableRouteOverlay(ctx)

            // load the given route or else the latest one
            val bbox = withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher; info is null when the id is unknown or no route of
                // itemType 0 exists, which leaves bbox null.
                val info = if (routeId != -1L) {
                    routeRepo.getRoute(routeId)
                } else {
                    // Sorting by _id descending with limit "1" yields the most recently stored
                    // route.
                    routeRepo.queryRoutes("itemType =?", arrayOf("0"), "_id DESC", "1").firstOrNull()
                }

                info?.let {
                    // The overlay is given the loaded route and added to the map inside this
                    // block, and the block's value is the route's bounding box.
                    RouteImporter.loadNavigationRoute(
                        this@V11RouteNavigationStylePreferenceActivity,
                        it,
                        false
                    ).let { nr ->
                        styleOverlay?.also { overlay ->
                            overlay.setNavigationRoute(nr)
                            mapView.addOverlay(overlay)
                        }
                        nr.boundingBox
                    }
                }
            }

            bbox?.also {
                mapView.setDoDraw(true)
                getMapController().zoomToBoundingBox(it)
            } ?: run {
                // no stored route: draw a sample route across the visible map
                mapView.setDoDraw(true)
                mapView.redraw()
                (mapView as View).postDelayed({
                    // Builds a horizontal line at the vertical middle, inset a quarter from each
                    // side: for a view 8 wide between west 0 and east 8, the points lie at
                    // longitudes 2 and 6.
                    val mapViewDims = mapView.getViewBounds()
                    val wBlock = mapViewDims.widthDegrees / 4.0
                    val hBlock = mapViewDims.heightDegrees / 4.0
                    val points = listOf(
                        GeoPoint(mapViewDims.south + 2 * hBlock, mapViewDims.west + wBlock),
                        GeoPoint(mapViewDims.south + 2 * hBlock, mapViewDims.east - wBlock)
                    )
                    val routeInfo = RouteInfo(-1, "")
                    val bbox = BoundingBox.fromPointList(points)
                    // The same point list is passed twice to build the route result.
                    val routeResult = RouteResult(routeInfo, bbox, points, points)
                    val navRoute = RouteImporter.createNavigationRoute(routeResult, false)
                    styleOverlay?.also {
                        it.setNavigationRoute(navRoute)
                        mapView.addOverlay(it)
                    }
                    getMapController().zoomToBoundingBox(bbox)
                    mapView.redraw()
                }, 250)
            }
        }
    }

    /**
     * Called by the fragment after the color is saved; it leaves the overlay unchanged until
     * drawRoute has created it.
     */
    fun applyColor(color: Int) {
        styleOverlay?.setLineColor(color)
        getMapController().refresh()
    }

    /**
     * Drawing waits for this callback so that the map controller and view exist.
     */
    override fun onMapReady(view: MapView) {
        drawRoute(getMapController().getMapView())
    }

    companion object
}
