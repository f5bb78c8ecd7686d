/*
 * Lists layers and overlays from the layer database in an expandable list inside
 * CompareMapsActivity and applies the tapped record to that activity's map view. onCreate reads
 * the mode, and onCreateView inflates the list, its empty view and a progress view. Each onResume
 * builds the adapter on the IO dispatcher, then switches back to the main thread to install it,
 * expand every group, pre-check the row of the layer already on the map and set the click
 * listener. Both the build and the check read the activity's map view, so that activity must host
 * this fragment.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bulkdownload.LayerDatabase
import app.util.FeatureChecker
import app.util.DeviceUtils

class LayerCompareFragment : Fragment() {

    companion object {}

    /**
     * Selects the behaviour. 0 applies the chosen record as base layer, and 1 applies it as
     * overlay and also narrows the list to records whose crs matches the map. The value is read
     * from the "mode" argument and is 0 when that argument is missing.
     */
    private var mode = 0

    private lateinit var listView: ExpandableListView
    private lateinit var progressView: View

    private var loadJob: Job? = null

    private fun buildAdapter(
        ctx: Context,
        inflater: LayoutInflater,
        hiddenLayerId: Long
    ): ExpandableLayersListAdapter {
        val dbProv = LayerDatabase.getInstance(ctx)
        val loadOnline = FeatureChecker.isOnline(ctx)
        val groupData: MutableList<String> = mutableListOf()
        val childData: MutableList<List<LayerDatabase.LayerRecord>> = mutableListOf()

        // The cast throws ClassCastException when any other activity hosts the fragment; the map
        // view supplies the reference CRS used by filterCrs.
        val tiledCompareMapsActivity: CompareMapsActivity = activity as CompareMapsActivity
        val mapViewCompareMaps = tiledCompareMapsActivity.mapView
        // Falls back to 3857 when the map view has no tiled map layer.
        val referenceEpsg = mapViewCompareMaps.tiledMapLayer?.srid ?: 3857

        fun MutableList<LayerDatabase.LayerRecord>.filterCrs(): MutableList<LayerDatabase.LayerRecord> {
            // Only mode 1 narrows the list; in other modes the receiver list itself is returned
            // unchanged.
            return if (this@LayerCompareFragment.mode == 1) this.filter { it.crs == referenceEpsg }
                .toMutableList()
            else this
        }

        // The second argument picks overlays (true) or layers (false). groupData and childData
        // stay parallel, so index i of one names the children at index i of the other.
        val layers = dbProv.queryLayers(loadOnline, false).filterCrs()
        // Emptiness is tested before the hidden id is removed, so a group whose only record is the
        // hidden one still appears, with no children.
        if (layers.isNotEmpty()) {
            groupData.add(getString(R.string.layers_internal))
            childData.add(layers.filter { it.id != hiddenLayerId })
        }
        val overlays = dbProv.queryLayers(loadOnline, true).filterCrs()
        if (overlays.isNotEmpty()) {
            groupData.add(getString(R.string.preset_overlays))
            childData.add(overlays.filter { it.id != hiddenLayerId })
        }

        val data = ExpandableGroupFragment.ExpandableData(groupData, childData)
        return ExpandableLayersListAdapter(ctx, inflater, data, true)
    }

    /**
     * Flat position in the [listView] of the child of [adapter] with the given [layerId],
     * counting group headers and the children of expanded groups; -1 if there is none.
     */
    private fun flatPositionOf(
        adapter: ExpandableLayersListAdapter,
        layerId: Long?
    ): Int {
        if (layerId == null) return -1
        var flat = 0
        for (g in 0 until adapter.groupCount) {
            // group header occupies one flat slot
            flat += 1
            if (listView.isGroupExpanded(g)) {
                val childCount = adapter.getChildrenCount(g)
                for (c in 0 until childCount) {
                    val record = adapter.getChild(g, c)
                    // Example: with both groups expanded and three children in group 0, the header
                    // and children take 1 to 4 and group 1's header takes 5. Its child 1 then
                    // matches at 6, which is its flat position, because the header was counted
                    // before its children.
                    if (record.id == layerId) return flat
                    flat += 1
                }
            }
        }
        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mode = it.getInt("mode")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.expandable_layers_layout, container, false)

        listView = root.findViewById<ExpandableListView>(android.R.id.list).apply {
            choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
            setEmptyView(root.findViewById(android.R.id.empty))
        }

        progressView = root.findViewById(R.id.circularProgress)

        return root
    }

    override fun onPause() {
        loadJob?.cancel()
        loadJob = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list follows the connectivity and map state of that moment.
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val mapViewCompareMaps = (activity as CompareMapsActivity).mapView
            // In mode 0 the overlay's lastModified is used, otherwise the map layer's. It goes to
            // buildAdapter as the id to leave out, and it is -1L when that layer is absent.
            val currentlyCompared = when (mode) {
                0 -> mapViewCompareMaps.tiledOverlay?.lastModified ?: -1L
                else -> mapViewCompareMaps.tiledMapLayer?.lastModified ?: -1L
            }

            // requireContext throws if the fragment is detached by then; the block returns null
            // when the activity is no longer alive, and no adapter is built.
            val adapter = withContext(Dispatchers.IO) {
                val ctx: Context = requireContext()
                val inflater: LayoutInflater = LayoutInflater.from(ctx)
                if (DeviceUtils.isActivityAlive(activity)) {
                    buildAdapter(ctx, inflater, currentlyCompared)
                } else null
            }

            activity?.let { act ->
                if (adapter != null && !adapter.isEmpty && DeviceUtils.isActivityAlive(act)) {
                    progressView.visibility = View.GONE
                    listView.setAdapter(adapter)

                    // Every group is expanded before any position is computed, because
                    // flatPositionOf counts only children of expanded groups.
                    for (g in 0 until adapter.groupCount) listView.expandGroup(g)

                    // Looks up the layer opposite to the one left out and pre-checks its row if
                    // the list contains it.
                    val comparedId = when (mode) {
                        0 -> mapViewCompareMaps.tiledMapLayer?.lastModified ?: -1L
                        else -> mapViewCompareMaps.tiledOverlay?.lastModified ?: -1L
                    }
                    if (comparedId != -1L) {
                        val flatPos = flatPositionOf(adapter, comparedId)
                        if (flatPos != -1) listView.setItemChecked(flatPos, true)
                    }

                    // In single choice mode, checking the tapped row unchecks the previous one;
                    // returning true marks the click as handled.
                    listView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                        val selectedItem = adapter.getChild(groupPosition, childPosition)
                        when (mode) {
                            0 -> (activity as CompareMapsActivity).applyBaseLayer(selectedItem)
                            1 -> (activity as CompareMapsActivity).applyOverlayLayer(selectedItem)
                        }
                        val flatPos = flatPositionOf(adapter, selectedItem.id)
                        listView.setItemChecked(flatPos, true)
                        true
                    }
                }
            }
        }
    }

}
