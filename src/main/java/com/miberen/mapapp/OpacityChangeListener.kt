/*
 * Clamps a seekbar value to an opacity between 10 and 100, applies it to the tiled map layer, asks
 * the map view to redraw and stores the value for the layer record in a coroutine on the main
 * dispatcher.
 */
package com.miberen.mapapp

import com.miberen.mapapp.view.WideSeekbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import store.LayerKey.LayerId
import store.LayerTable.LayerRecord
import app.util.ErrorLog
import kotlin.math.max
import kotlin.math.min

class OpacityChangeListener(
    private val record: LayerRecord,
    private val layer: TiledMapLayer,
    private val adapter: MapLegendFragment.ExpandableListAdapter2,
    private val fragment: MapLegendFragment
) : WideSeekbar.ValueChangeListener<Float> {

    private var lastOpacity = record.opacity

    override fun onValueChanged(value: Float, fromUser: Boolean) {
        // keep the opacity within 10..100
        val newOpacity = min(100f, max(10f, value))
        // Values equal to the last applied opacity stop here, so no redraw or store write happens;
        // e.g. 5 becomes 10 first and is compared as 10.
        if (lastOpacity == newOpacity) return
        lastOpacity = newOpacity
ErrorLog.logMessage("newOpacity: $newOpacity")
        layer.setOpacity(newOpacity)
        adapter.mapView.postRedraw()
        CoroutineScope(Dispatchers.Main).launch {
            fragment.layerStore.setLayerOpacity(LayerId(record.id), newOpacity)
        }
    }
}
