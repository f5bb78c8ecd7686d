/*
 * Shows the waypoint settings screen next to a live map preview and keeps the preview in step with
 * the settings. onCreate finds the settings fragment. When the map is ready, onMapViewReady places
 * a sample waypoint at the map centre and keeps it. onSharedPreferenceChanged then updates the
 * waypoint overlay's label flags or scale and refreshes the fragment's size summary. Every key
 * change ends with baseHost.notifyChanged().
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import app.waypoints.WaypointOverlay
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StyleDefaults
import AppRes.CommonStrings
import geo.Waypoint

/**
 * Map waypoint settings.
 *
 */
class V11MapWaypointsPreferenceActivity : PreferenceHostActivity(
    ResourceIdBlockA.prefsLayout
) {

    /**
     * Assigned in onCreate, so it must not be read before then; the size branch of
     * onSharedPreferenceChanged depends on it.
     */
    private lateinit var wpPreferenceFragment: V11MapWaypointsPreferenceFragment
    /**
     * Stays null until onMapViewReady finds the overlay, and stays null if getOverlay(2) returns
     * null; every overlay update below is skipped while it is null.
     */
    private var waypointOverlay: WaypointOverlay? = null
    /**
     * The sample waypoint created in onMapViewReady, which is focused again after each label
     * change.
     */
    private var waypoint: Waypoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wpPreferenceFragment = supportFragmentManager.findFragmentById(
            ResourceIds.wpPrefsFragment) as V11MapWaypointsPreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "wp.coords", "wp.alt", "wp.bear", "wp.dist" -> {
                // All four label flags are re-read on any one change, so the labels always match
                // the stored settings. Altitude and coordinates default to shown, bearing and
                // distance to hidden.
                waypointOverlay?.also {
                    it.getLabelConfig().apply {
                        showAlt = prefs.getBoolean("wp.alt", true)
                        showBearing = prefs.getBoolean("wp.bear", false)
                        showDistance = prefs.getBoolean("wp.dist", false)
                        showCoords = prefs.getBoolean("wp.coords", true)
                    }
                    // Focusing the sample waypoint again redraws its label with the new flags; the
                    // focus is null if the map was never ready.
                    it.setFocused(waypoint)
                }
                baseHost.notifyChanged()
            }
            "wp.size_100" -> {
                // The scale is derived from the stored preference by StyleDefaults. The summary is
                // updated as well, so the slider text shows the same value.
                waypointOverlay?.setLabelScale(StyleDefaults.getWaypointScale(prefs))
                wpPreferenceFragment.updateSizeSummary()
                baseHost.notifyChanged()
            }
            else -> {
                baseHost.notifyChanged()
            }
        }
    }

    override fun onMapViewReady(view: MapView) {
        // The passed view is not used; the map view is looked up through baseHost, and nothing is
        // placed if it is absent.
        val mapView = baseHost.findMapView() ?: return
        val center = mapView.getMapCenter()
        // The result is a nullable cast, so a null overlay leaves waypointOverlay null instead of
        // throwing.
        waypointOverlay = baseHost.findMapController().getOverlay(2) as WaypointOverlay?
        val wp = Waypoint(
            getString(CommonStrings.defaultWaypointName),
            center.latitude,
            center.longitude,
            System.currentTimeMillis()
        )
        wp.setAltitude(123f)
        waypointOverlay?.addWaypoint(wp)
        waypoint = wp
        // Drawing is switched on before redraw, so the newly added waypoint appears at once.
        mapView.setDoDraw(true)
        mapView.redraw()
    }
}
