/*
 * Turns a legend feature's overlay on or off when its row is checked, then animates the map to the
 * overlay bounds or just redraws it.
 */
package com.miberen.mapapp

import com.miberen.mapapp.ui.CheckableLinearLayout

class LegendCheckListener(
    private val item: MapLegendFragment.FeaturesLegend.FeatureItem,
    private val fragment: MapLegendFragment
) : CheckableLinearLayout.OnCheckedChangedListener {

    override fun onCheckedChanged(checked: Boolean) {
        // Items without an overlay ignore the check change.
        val overlay = item.overlay ?: return
        overlay.setVisible(checked)
        val mapActivity = fragment.activity as TileMapActivity? ?: return
        val mapView = MapController.getMapView(mapActivity) as ScreenTileMapView2? ?: return
        if (mapView.getMapCenter() != overlay.bounds)
            mapView.setMapCenterAnimated(overlay.bounds.latitude, overlay.bounds.longitude, 0f, 0f, true)
        else
            mapView.postRedraw()
    }
}
