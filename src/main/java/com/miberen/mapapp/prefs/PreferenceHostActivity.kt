package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.overlay.MapOverlay
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapPreviewFragment
import geo.BoundingBox
import geo.GeoPoint

/**
 * Preference screen with a live map preview. The layout holds a [TileMapPreviewFragment] with the id
 * `prefsMapFragment` beside the preference fragment. The map starts at the last map position and
 * layer; once it is ready, [onMapReady] is called. Changes of the shared preferences go to
 * [onSharedPreferenceChanged] while the screen is resumed.
 */
abstract class PreferenceHostActivity(private val layoutId: Int) : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /** Access to the preview map and its layers. */
    inner class MapHost {

        private val mapFragment: TileMapPreviewFragment?
            get() = supportFragmentManager.findFragmentById(R.id.prefsMapFragment) as? TileMapPreviewFragment

        fun getMapView(): MapView = mapFragment!!.getMapView(-1)

        /** The map view, or null while the map is not ready. */
        fun findMapView(): MapView? = mapFragment?.takeIf { it.isMapReady() }?.getMapView(-1)

        fun findMapController(): MapHost = this

        fun getLayerManager(): MapHost = this

        /** The layer of the given type (as numbered by the map's overlay manager), created if needed. */
        fun getLayer(type: Int): MapOverlay? = mapFragment?.overlayManager?.getOrCreateOverlay(type)

        fun getOverlay(type: Int): MapOverlay? = getLayer(type)

        fun zoomToBoundingBox(bbox: BoundingBox) {
            mapFragment?.zoomToBoundingBox(bbox)
        }

        fun refresh() {
            mapFragment?.takeIf { it.isMapReady() }?.refreshMap()
        }

        /** Redraws the map after a setting changed. */
        fun notifyChanged() = refresh()
    }

    private val mapHost = MapHost()

    val baseHost: MapHost
        get() = mapHost

    val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    private var mapInitialized = false

    fun getMapController(): MapHost = mapHost

    fun refreshMap() = mapHost.refresh()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        if (mapInitialized) return
        val frg = supportFragmentManager.findFragmentById(R.id.prefsMapFragment) as? TileMapPreviewFragment ?: return
        val p = prefs
        val lat = GeoPoint.fromE6(p.getInt("map.lat", 0))
        val lon = GeoPoint.fromE6(p.getInt("map.lon", 0))
        val zoom = p.getInt("map.zoom", 0)
        val initConfig = frg.loadDefaultInitConfig(this, lat, lon, zoom) ?: return
        frg.applyInitConfig(this, initConfig)
        mapInitialized = true
        frg.runOrQueue(object : TileMapPreviewFragment.MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                onMapReady(mapView)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Called once the preview map is ready. */
    open fun onMapReady(view: MapView) {
        onMapViewReady(view)
    }

    open fun onMapViewReady(view: MapView) {}

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}
}
