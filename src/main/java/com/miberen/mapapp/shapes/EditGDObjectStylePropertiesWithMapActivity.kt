/*
 * Places a map preview above a StylePropertiesFragment, so the style of one object from the shared
 * feature collection can be edited while it is shown on the map. onCreate looks up the object by
 * the gdId extra and stores it as the view model's edited object. When the map fragment reports
 * its layout through onLayoutReady, the map is centred on that object and zoomed to fit its
 * bounds, and then the whole collection is drawn. This order is needed because the zoom
 * calculation uses the map's measured width and height.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.viewModels
import app.render.GeoObjectHelper
import track.StylePropertiesFragment
import track.StylePropertiesViewModel
import app.util.GeoUtils
import com.miberen.mapapp.BaseLayoutActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment

class EditGDObjectStylePropertiesWithMapActivity: BaseLayoutActivity(), TileMapPreviewFragment.LayoutListener {

    lateinit var mapPreviewFrag: TileMapPreviewFragment

    private val viewModel by viewModels<StylePropertiesViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_gd_object_style_with_map)

        intent.extras?.let {
            // getLong returns 0 when gdId is absent. If findById finds no match, the edited object
            // stays unset and the map keeps the position and zoom that createInitConfig produced.
            val gdId = it.getLong("gdId")
            viewModel.getFeatureCollection()?.findById(gdId)?.let { gdObj ->
                viewModel.getEditedObject().value = gdObj
            }
        }

        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this

        supportFragmentManager.beginTransaction()
            .add(R.id.map_fragment, mapPreviewFrag)
            .add(R.id.bottom_panel, StylePropertiesFragment())
            .commit()
    }

    override fun onLayoutReady() {
        mapPreviewFrag.createInitConfig(this)?.apply {
            this.interactive = true
            this.showZoomControls = true
            this.showToggleButton = false
            this.showZoomAnimation = true
        }?.let { config ->
            val item = viewModel.getEditedObject().value
            item?.let {
                config.lat = it.bounds.latitude
                config.lon = it.bounds.longitude
                // Picks the zoom at which the object's bounds fit the measured map size, passing
                // the current layer's minimum and maximum zoom as limits.
                config.zoom = GeoUtils.geometry.findZoomLevelBetween(
                    GeoObjectHelper.getBounds(it),
                    mapPreviewFrag.mapWidth,
                    mapPreviewFrag.mapHeight,
                    1.0f,
                    config.mapLayer.minZoomLevel,
                    config.mapLayer.maxZoomLevel
                )
            }
            // Applied whether or not an edited object was found.
            mapPreviewFrag.applyInitConfig(this, config)

            viewModel.getFeatureCollection()?.let {
                mapPreviewFrag.showFeatures(it, false)
            }
        }
    }

    companion object
}
