/*
 * Builds an info dialog from its arguments bundle and acts on the hosting TileMapActivity. The
 * positive button calls setupMenu, the neutral button zooms to the stored bounds and zoom range,
 * and cancel switches back to the previous layer. The host must be a TileMapActivity, since the
 * cast fails otherwise.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import geo.BoundingBox

/**
 * Dialog offering to switch the layer, to zoom to the given bounds or to go back to the previous layer.
 */
class LayerSwitchDialogFragment : DialogFragment() {

    companion object {}

    private var prevLayerId: Long = -1L

    private var bbox: BoundingBox? = null
    private var minZoom = 0
    private var maxZoom = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var showSwitch = false
        var msg: String? = null

        arguments?.let {
            bbox = it.getParcelable("bbox")
            minZoom = it.getInt("minz")
            maxZoom = it.getInt("maxz")
            // If arguments exist but lack prevLayerId, Bundle.getLong returns 0, so the -1 default
            // survives only when there are no arguments.
            prevLayerId = it.getLong("prevLayerId")
            if (it.containsKey("showSwitchBt")) {
                showSwitch = it.getBoolean("showSwitchBt")
            }
            msg = it.getString("msg")
        }
        val activity = activity as TileMapActivity?
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.info)
        if (msg != null) {
            builder.setMessage(msg)
        } else {
            builder.setMessage(R.string.maplayer_out_of_zoom_bounds)
        }
        if (showSwitch) {
            builder.setPositiveButton(R.string.switch_layer) { _, _ -> activity!!.setupMenu() }
        }
        // bbox!! throws when the arguments carried no "bbox".
        builder.setNeutralButton(R.string.zoom_to_initial_bounds) { _, _ -> activity!!.zoomToBounds(bbox!!, minZoom, maxZoom) }
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            if (prevLayerId != -1L) {
                val ctx = requireContext()
                val prevLayer = LayerDatabase.getInstance(ctx).getTiledMapLayer(ctx, LayerRepository.LayerId(prevLayerId))
                if (prevLayer != null && activity != null) {
                    activity.switchLayer(prevLayer, false)
                }
            }
        }
        return builder.create()
    }
}
