/*
 * Lets the user pick a location on a map and returns it to the caller. The map layer and initial
 * center come from intent extras when present, otherwise from the stored map preferences. The map
 * fragment is configured once in onCreate, and the floating button finishes the activity with the
 * chosen point.
 */
package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle

import androidx.preference.PreferenceManager

import geo.GeoPoint
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton

import androidx.appcompat.app.AppCompatActivity

class SelectLocationFromMapActivity : AppCompatActivity() {
    private lateinit var mapFrag: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(MapAppLayouts.activity_select_location_from_map)
        mapFrag = supportFragmentManager.findFragmentById(MapAppIds.map_fragment) as TileMapPreviewFragment

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // -1 is used when neither the extra nor the preference supplies a layer id.
        val layerId = if (intent.hasExtra("layerId")) {
            intent.getLongExtra("layerId", -1)
        } else prefs.getLong("map.layer.id", -1)

        val gp = GeoPoint()
        if (intent.hasExtra("init_center")) {
            val initCenter = intent.getParcelableExtra<GeoPoint>("init_center")
            gp.setFrom(initCenter!!)
        } else {
            // Stored coordinates are ints and pass through the projection helper before being set.
            // With nothing stored, both are 0.
            val lat = prefs.getInt("map.lat", 0)
            val lon = prefs.getInt("map.lon", 0)
            gp.setLatLon(GeoPoint.projectionHelper.toCoord(lat), GeoPoint.projectionHelper.toCoord(lon))
        }

        val layer = LayerDatabase.get(this).openTiledMapLayer(this, LayerRepository.LayerId(layerId), true, null)
        // The map starts at zoom 12 with its controls shown.
        val initConfig = TileMapPreviewFragment.InitConfig(layer!!, gp.latitude, gp.longitude, 12, false, true, true)
        initConfig.zoom = initConfig.zoom
        initConfig.showZoomControls = true
        mapFrag.applyInitConfig(this, initConfig)

        val addWP = mapFrag.overlayManager.getOverlay(1)

        val fab = findViewById<FloatingActionButton>(MapAppIds.fab)
        fab.setOnClickListener {
            val gp = mapFrag.mapView.getMapCenter(GeoPoint())
            // The point is put under location on the intent that launched this activity, and that
            // intent is returned with RESULT_OK.
            intent.putExtra("location", gp)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
