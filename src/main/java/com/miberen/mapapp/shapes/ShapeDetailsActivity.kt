/*
 * Shows a stored shape on a map, with a two-page detail pager below it: page 0 holds
 * TrackDetailFragment for the whole shape and page 1 holds FeatureDetailsFragment for one feature.
 * onCreate loads the shape named by the shapeId extra from ShapeStore into TrackViewModel. The
 * shape goes into the track slot and its feature collection into the stats LiveData. When the map
 * reports its layout, onLayoutReady fits the map to the collection's bounding box and draws it.
 * Selecting a feature puts it into the summary LiveData, centres the map on it and switches to
 * page 1, while a null selection clears the summary and returns to page 0.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.bulkdownload.ShapeStore
import app.overlay.MapItem
import track.FeatureDetailsFragment
import app.track.TrackDetailFragment
import app.track.TrackViewModel
import app.util.GeoUtils
import com.miberen.mapapp.BaseLayoutActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ui.EdgeToEdge2

class ShapeDetailsActivity : BaseLayoutActivity(), TileMapPreviewFragment.LayoutListener {

    private lateinit var viewPager: ViewPager2
    private lateinit var shapeMan: ShapeStore
    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    private val viewModel by viewModels<TrackViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Checked once and reused, so enabling edge-to-edge before super.onCreate and applying
        // insets after it always happen together.
        val isEdgeToEdgeSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (isEdgeToEdgeSupported) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)

        if (isEdgeToEdgeSupported) {
            EdgeToEdge2.applyInsets(findViewById(android.R.id.content))
        }

        setContentView(R.layout.activity_shape_details)

        viewPager = findViewById(R.id.view_pager)
        // Swiping is turned off; in this activity the page changes only through handleSelection.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = ShapeDetailsPagerAdapter(this)

        shapeMan = ShapeStore.getInstance(this)

        intent.extras?.let {
            if (it.containsKey("shapeId")) {
                val shapeId = it.getLong("shapeId")
                // firstOrNull leaves the track null when no shape has this id; the feature
                // collection is loaded separately for the same id.
                viewModel.setTrack(shapeMan.getShapesByIds(longArrayOf(shapeId)).firstOrNull())
                viewModel.stats.value = shapeMan.loadFeatureCollection(this, shapeId)
            }
        }

        intent.extras

        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this
        supportFragmentManager.beginTransaction()
            .add(R.id.map_fragment, mapPreviewFrag)
            .commit()

        // A null item is handled as a cleared selection.
        mapPreviewFrag.setFeatureSelectedCallback { mapItem ->
            handleSelection(mapItem)
        }
    }

    private fun handleSelection(mapItem: MapItem?) {
        if (mapItem != null) {
            // If the selected id is not in the loaded collection, nothing changes: the summary,
            // the map centre and the page stay as they were.
            viewModel.stats.value?.findById(mapItem.id)?.let {
                viewModel.summary.value = it

                mapPreviewFrag.mapView.setMapCenterLatLon(
                    it.bounds.latitude,
                    it.bounds.longitude
                )

                // The summary is set before the switch to the feature page.
                viewPager.currentItem = 1
            }
        } else {
            viewModel.summary.value = null
            viewPager.currentItem = 0
        }
    }

    override fun onLayoutReady() {
        //calc initial map position + zoom level to show the shapes on the map
        mapPreviewFrag.createInitConfig(this)?.apply {
            this.interactive = true
            this.showZoomControls = true
            this.showToggleButton = false
            this.showZoomAnimation = true
        }?.let { config ->
            viewModel.stats.value?.let { fc ->
                val bbox = fc.getBoundingBox()
                val center = bbox.getCenter()
                config.lat = center.latitude
                config.lon = center.longitude
                config.zoom = GeoUtils.geometry.findZoomLevelBetween(
                    bbox,
                    mapPreviewFrag.mapWidth,
                    mapPreviewFrag.mapHeight,
                    1.0f,
                    config.mapLayer.minZoomLevel,
                    config.mapLayer.maxZoomLevel
                )
                // The config and the collection are applied only when a feature collection was
                // loaded; without one, the map fragment never receives this config.
                mapPreviewFrag.applyInitConfig(this, config)
                mapPreviewFrag.showFeatures(fc, false)
            }
        }
    }

    private class ShapeDetailsPagerAdapter(act: FragmentActivity) : FragmentStateAdapter(act) {
        /**
         * There are always two pages, and any position other than 1 gives TrackDetailFragment.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return if (position == 1) {
                FeatureDetailsFragment()
            } else {
                TrackDetailFragment()
            }
        }
    }

    companion object
}
