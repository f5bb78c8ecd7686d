/*
 * Shows the stored map layer full screen, with a title at the top and a range slider at the bottom
 * drawn over it. onCreate reads the last layer id, position and zoom from default shared
 * preferences, opens the layer, and then composes the map view and an overlaid Column. The
 * activity passes itself to the map as its TileMapViewCallback. Every callback method returns
 * false or does nothing, so no touch, tap, zoom or heading event changes any state here.
 */
package com.miberen.mapapp.jpc

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import app.bulkdownload.LayerRepository.LayerId
import app.projection.Projection
import app.slider.RangeSliderView
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import geo.GeoPoint
import theme.AppTheme

class TrimTrackActivity : ComponentActivity(), TileMapViewCallback {

    companion object {
        /**
         * Creates the map view and initializes it with the given layer and callback.
         */
        private fun createMapView(layer: TiledMapLayer?, callback: TileMapViewCallback, ctx: Context) =
            ScreenTileMapView2(ctx).apply {
                // The map is attached with the app's root storage directory, the layer (which may
                // be null) and the callback.
                MapView.attach(this, ctx, AppUtils.getRootStorageDir(ctx), layer, callback)
            }

        /**
         * Creates the slider view shown below the map.
         */
        private fun createSlider(ctx: Context) = RangeSliderView(ctx)
    }


    /**
     * AndroidView runs its factory only when the view is first created, so later changes to these
     * arguments do not reach an existing map view.
     */
    @Composable
    private fun ScreenTileMapViewComposable(
        layer: TiledMapLayer?, callback: TileMapViewCallback,
        lat: Double, lon: Double, zoom: Int,
    ) {
        AndroidView(
            factory = { ctx ->
                createMapView(layer, callback, ctx)
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    @Composable
    private fun TrimSliderComposable() {
        // The slider is created with its default state, and nothing here reads its value.
        AndroidView(factory = { ctx -> createSlider(ctx) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val db = LayerDatabase.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // When no layer id is stored, -1 is passed on as the id, and the resulting layer may be
        // null.
        val layerId = prefs.getLong("map.layer.id", -1L)
        val layer = db.openTiledMapLayer(this, LayerId(layerId), true)
        // Latitude and longitude are stored as E6 integers and converted back with
        // GeoPoint.fromE6; a missing value defaults to 0.
        val lat = GeoPoint.fromE6(prefs.getInt("map.lat", 0))
        val lon = GeoPoint.fromE6(prefs.getInt("map.lon", 0))
        // When no zoom is stored, it defaults to level 12.
        val zoom = prefs.getInt("map.zoom", 12)
        setContent {
            AppTheme {
                // The map is emitted before the Column, so the title and slider are drawn on top
                // of it.
                ScreenTileMapViewComposable(layer, this@TrimTrackActivity, lat, lon, zoom)
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)) {
                    // "Trim Track" is shown when the layer could not be opened.
                    Text(text = layer?.getLocalizedName(this@TrimTrackActivity) ?: "Trim Track")
                    // The weighted spacer takes up the remaining height, which keeps the title at
                    // the top and pushes the slider to the bottom of the padded column.
                    Spacer(modifier = Modifier.weight(1f))
                    TrimSliderComposable()
                }
            }
        }
    }

    /**
     * Each touch, long-press and tap callback returns false.
     */
    override fun onTouchMove(e: MotionEvent): Boolean = false

    override fun onLongPress(x: Float, y: Float): Boolean = false

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    override fun onTouchEnd(event: MotionEvent) {
        // ignored
    }

    override fun onProjectionChanged(newProjection: Projection) {
        // ignored
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        // ignored
    }

    override fun onOverzoomChanged(overzoomFactor: Float) {
        // ignored
    }

    /**
     * The attached view is not stored, so the activity keeps no reference to the map.
     */
    override fun onMapViewAttached(view: MapView) {

    }

    override fun onHeadingChanged(heading: Float) {
        // ignored
    }
}
