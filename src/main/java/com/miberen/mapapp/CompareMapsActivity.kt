/*
 * Shows two tiled map layers on one map view so they can be compared: a base layer drawn normally
 * and an overlay layer drawn on top with adjustable opacity. On first start the base layer,
 * position, zoom and scale come from default shared preferences. After recreation they come from
 * the saved bundle instead, and the saved overlay is re-applied. A right-hand drawer hosts
 * CompareMapsSelectMapsTabsFragment, where tab 0 is for the base map and tab 1 for the compare
 * map. applyBaseLayer and applyOverlayLayer swap a layer into the map view, and the opacity field
 * links the seekbar with whichever overlay is current.
 */
package com.miberen.mapapp

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.view.WideSeekbar
import geo.GeoPoint
import app.projection.Projection

class CompareMapsActivity : AppCompatActivity(), TileMapViewCallback {

    private lateinit var tvLayerCompare: TextView
    private lateinit var tvLayerBase: TextView
    private lateinit var viewSwitcherOpacity: ViewSwitcher
    private lateinit var sbOpacity: WideSeekbar
    private lateinit var selectMapsTabsFragment: CompareMapsSelectMapsTabsFragment

    private lateinit var layerMan: LayerDatabase
    lateinit var mapView: ScreenTileMapView2

    private lateinit var drawerLayout: DrawerLayout

    /**
     * Base layer currently shown, kept so its name can label tvLayerBase and its value can be
     * written to the saved state.
     */
    private var baseLayer: TiledMapLayer? = null

    /**
     * Stays null until an overlay is applied; while it is null, seekbar moves update only the
     * opacity field.
     */
    private var overlayLayer: TiledMapLayer? = null

    /**
     * Overlay opacity in percent, held between 10 and 100 by the seekbar listener;
     * applyOverlayLayer copies it onto each new overlay, so the setting survives switching compare
     * maps.
     */
    private var opacity = 50f

    /**
     * Read from preferences only on first start; onMapViewAttached applies it only when it is
     * above 1, so the default of 1 leaves the map view's own scale alone.
     */
    private var baseScale = 1f

    /**
     * tile-map-view callback
     */
    override fun onMapViewAttached(view: MapView) {
        // Once the map view is ready, the drawer opens on the compare tab with a hint that prompts
        // the user to pick the second map.
        selectMapsTabsFragment.selectTab(1)
        selectMapsTabsFragment.showHint(getString(R.string.select_compare_map))
        drawerLayout.openDrawer(Gravity.RIGHT)
        if (baseScale > 1f) {
            mapView.baseScale = baseScale
            mapView.postRedraw()
        }
    }

    /**
     * tile-map-view callback
     */
    override fun onTouchEnd(event: MotionEvent) {
        //NOP
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        // NOP
    }

    override fun onOverzoomChanged(overzoomFactor: Float) {
        // NOP
    }

    override fun onProjectionChanged(newProjection: Projection) {
        // NOP
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(x: Float, y: Float): Boolean {
        return false
    }

    override fun onHeadingChanged(heading: Float) {
        // NOP
    }

    override fun onTouchMove(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Tab 0 holds the base map choice; the other two handlers open tab 1, the compare map choice.
     */
    private fun showBaseMapTab(v: View) {
        selectMapsTabsFragment.selectTab(0)
        drawerLayout.openDrawer(Gravity.RIGHT)
    }

    private fun showCompareMapTab(v: View) {
        selectMapsTabsFragment.selectTab(1)
        drawerLayout.openDrawer(Gravity.RIGHT)
    }

    private fun openCompareTabFromButton(v: View) {
        selectMapsTabsFragment.selectTab(1)
        drawerLayout.openDrawer(Gravity.RIGHT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // Below API 30 the deprecated full-screen flag hides the status bar; on newer versions
        // this step is skipped.
        if (Build.VERSION.SDK_INT < 30) {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(R.layout.layout_compare_maps)

        // Edge-to-edge is enabled only when EdgeToEdge2 reports support, and insets go on the root
        // layout first.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            val root = findViewById<LinearLayout>(R.id.main_layout)
            EdgeToEdge2.applyInsets(root)
            enableEdgeToEdge()
        }

        selectMapsTabsFragment = supportFragmentManager.findFragmentById(R.id.frag_select_maps) as CompareMapsSelectMapsTabsFragment
        drawerLayout = findViewById(R.id.drawer_layout)

        mapView = findViewById(R.id.mapview)
        viewSwitcherOpacity = findViewById(R.id.viewswitcher_opacity)
        // seekbar to fade in/out the overlay map
        sbOpacity = findViewById(R.id.sb_opacity)
        val valueMapper = WideSeekbar.LinearValueMapper()
        sbOpacity.setValueMapper(valueMapper)
        valueMapper.setListener(object : WideSeekbar.ValueListener {
            override fun onValueChanged(progress: Float) {
                // Clamps progress to 10..100, for example 5 becomes 10 (alpha 0.1) and 70 gives
                // alpha 0.7. The labels then cross-fade, so the compare label is at 0.7 and the
                // base label at 0.3.
                val p = Math.min(100f, Math.max(10f, progress))
                val a = p / 100f
                opacity = p
                // Labels, layer opacity and redraw change only when an overlay exists; otherwise
                // only the stored opacity changes.
                overlayLayer?.also {
                    tvLayerCompare.alpha = a
                    tvLayerBase.alpha = 1f - a
                    it.opacity = opacity
                    mapView.postRedraw()
                }
            }
        })

        // map selection
        tvLayerBase = findViewById(R.id.tv_layer_base)
        tvLayerBase.setOnClickListener { v ->
            showBaseMapTab(v)
        }
        tvLayerCompare = findViewById(R.id.tv_layer_compare)
        tvLayerCompare.setText(R.string.select_compare_map)
        tvLayerCompare.setOnClickListener { v ->
            showCompareMapTab(v)
        }

        findViewById<Button>(R.id.bt_select_compare_map).setOnClickListener { v ->
            openCompareTabFromButton(v)
        }

        layerMan = LayerDatabase.getInstance(this)

        // A null bundle means a fresh start, so state comes from preferences rather than a saved
        // instance.
        if (savedInstanceState == null) {
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            val lastMapId = settings.getLong("map.layer.id", -1L)
            // Latitude and longitude are stored as E6 integers and converted back; missing keys
            // fall back to 0, 0 and zoom 0.
            val lastLat = GeoPoint.fromE6(settings.getInt("map.lat", 0))
            val lastLon = GeoPoint.fromE6(settings.getInt("map.lon", 0))
            val lastZoom = settings.getInt("map.zoom", 0)
            baseScale = settings.getFloat("map.scale", 1f)

            // Feature 8 follows the pinch-rotate preference, which defaults to on.
            mapView.setFeature(
                8,
                settings.getBoolean("cb_map_pinch_rotate", true)
            )

            baseLayer = layerMan.openTiledMapLayer(
                this,
                LayerRepository.LayerId(lastMapId),
                true
            )
            baseLayer?.let { base -> mapView.initialize(
                this,
                AppUtils.getRootStorageDir(this),
                base,
                this,
                lastLat,
                lastLon,
                lastZoom
            ) }
        } else {
            val mapState: MapState? = savedInstanceState.getParcelable("state_map")
            val lMap0 = savedInstanceState.getLong("map0_id", -1)
            val lMap1 = savedInstanceState.getLong("map1_id", -1)

            // A restored bundle without a map state throws, because no position would be left to
            // start from.
            mapState ?: throw IllegalStateException()

            baseLayer = layerMan.openTiledMapLayer(
                this,
                LayerRepository.LayerId(lMap0),
                true
            )

            // On restore the map starts at the saved centre and zoom instead of the stored
            // preferences.
            mapView.startTileLoad(
                this,
                AppUtils.getRootStorageDir(this),
                baseLayer,
                this,
                mapState.mapCenter,
                mapState.zoom
            )

            // -1 marks that no overlay was saved; if the layer record is not found, the overlay
            // stays unset.
            if (lMap1 != -1L) {
                layerMan.getLayerInfo(LayerRepository.LayerId(lMap1))?.also { applyOverlayLayer(it) }
            }
        }
        // Runs after either path; if no base layer opened, the label text is null.
        tvLayerBase.text = baseLayer?.getLocalizedName(this)
    }

    /**
     * If the database returns no layer for the record, nothing changes, and the view, label and
     * baseLayer keep the old base map.
     */
    fun applyBaseLayer(layerInfo: LayerDatabase.LayerRecord) {
        layerMan.getTiledMapLayer(
            this,
            LayerRepository.LayerId(layerInfo.id)
        )?.let {
            mapView.setTiledMapLayer(it)
            mapView.postRedraw()
            tvLayerBase.text = it.getLocalizedName(this)
            baseLayer = it
        }
    }

    /**
     * The current opacity is set before the layer is attached, so the first redraw already uses
     * it. A null lookup leaves everything unchanged.
     */
    fun applyOverlayLayer(layerInfo: LayerDatabase.LayerRecord) {
        layerMan.getTiledMapLayer(
            this,
            LayerRepository.LayerId(layerInfo.id)
        )?.let { t ->
            t.opacity = opacity
            mapView.tiledOverlay = t
            mapView.postRedraw()
            tvLayerCompare.text = t.getLocalizedName(this)
            overlayLayer = t
            // Switches viewSwitcherOpacity to its second child once an overlay exists.
            viewSwitcherOpacity.displayedChild = 1
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Writes the keys that onCreate reads back on restore; -1 stands for an absent layer,
        // matching the check there.
        val mapState = MapState.fromMapView(mapView)
        outState.putParcelable("state_map", mapState)
        outState.putLong("map0_id", baseLayer?.lastModified ?: -1L)
        outState.putLong("map1_id", overlayLayer?.lastModified ?: -1L)
    }

    companion object
}
