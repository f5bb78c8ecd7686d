/*
 * Previews route style preferences on the map's existing point-to-point route layer. When the map
 * is ready, drawRoute fetches layer 10 from the layer manager, loads the requested or newest route
 * into it on the IO dispatcher, and zooms to the result. With no stored route it lays a sample
 * line through the layer. Changes to the icon and line-width preferences only trigger a map
 * refresh; no style value is passed to the layer here.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.MapView
import com.miberen.mapapp.P2PRouteOverlay
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import app.bulkdownload.RouteDatabase
import geo.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V11RouteStylePreferenceActivity : PreferenceHostActivity(ResourceIdBlockA.routeStylePrefsLayout) {

    private var routeLayer: P2PRouteOverlay? = null
    private lateinit var styleFragment: V11RouteStylePreferenceFragment
    /**
     * -1 means no route id was passed, which selects the newest route instead.
     */
    private var routeId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        styleFragment =
            supportFragmentManager.findFragmentById(ResourceIds.routeStylePrefsFragment) as V11RouteStylePreferenceFragment

        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "pref_route_style_show_end_icon",
            "pref_route_style_line_width_int",
            "pref_route_style_show_start_icon" -> {
                getMapController().refresh()
            }
        }
    }

    private fun drawRoute(mapView: MapView) {
        val ctx = applicationContext
        val routeRepo = RouteDatabase.getOrCreate(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            // route layer of the map
            routeLayer = getMapController().getLayerManager().getLayer(10) as P2PRouteOverlay?

            // load the given route or else the latest one
            val bbox = withContext(Dispatchers.IO) {
                val info = if (routeId != -1L) {
                    routeRepo.getRoute(routeId)
                } else {
                    // Limit "1" with _id descending picks the latest route of itemType 0.
                    routeRepo.queryRoutes("itemType =?", arrayOf("0"), "_id DESC", "1").firstOrNull()
                }
                info?.let {
                    // Whatever loadRoutes returns becomes bbox; a null result, or no route at all,
                    // leads to the sample line.
                    routeLayer?.loadRoutes(longArrayOf(it.id))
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
                    // A horizontal line at mid height, running from one quarter to three quarters
                    // of the view's width.
                    val mapViewDims = mapView.getViewBounds()
                    val wBlock = mapViewDims.widthDegrees / 4.0
                    val hBlock = mapViewDims.heightDegrees / 4.0
                    val points = arrayListOf(
                        GeoPoint(mapViewDims.south + 2 * hBlock, mapViewDims.west + wBlock),
                        GeoPoint(mapViewDims.south + 2 * hBlock, mapViewDims.east - wBlock)
                    )
                    // setRoute's return value is the box zoomed to; if the layer is null, nothing
                    // is drawn or zoomed.
                    routeLayer?.setRoute(points)?.also { it ->
                        getMapController().zoomToBoundingBox(it)
                    }
                    mapView.redraw()
                }, 250)
            }
        }
    }

    override fun onMapReady(view: MapView) {
        drawRoute(getMapController().getMapView())
    }

    companion object
}
