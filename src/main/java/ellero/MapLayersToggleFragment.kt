/*
 * Lists base map layers in groups and switches the map's base layer when a leaf is toggled.
 * buildAdapter reads the current layer from the map view, queries the layer database and builds
 * groups. The final order is favorites (inserted at index 0), then extra items, the main layers
 * group and custom layers. Leaves are marked selected when their record id equals the current
 * layer's value. Toggling calls setBaseLayer and, 300 ms later, informs a parent that is a
 * LayerPageHost.
 */
package ellero

import android.content.Context
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.ui.MultiLevelRecyclerViewAdapter
import com.miberen.mapapp.ui.GroupItem
import com.miberen.mapapp.ui.TreeNode

/**
 * Fragment for listing available map layers in a hierarchical list.
 */
abstract class MapLayersToggleFragment :
    BaseElleRoFragment("scroll_pos_maplayers2", "collapsed_maplayers2"),
    GroupItem.OnNodeToggleListener {

    /**
     * -1 means no current layer is known; createLeafItem then leaves isSelected at its default.
     */
    private var selectedLayerId = -1L

    private fun notifyParentFragment() {
        parentFragment?.also { pf ->
            if (pf is LayerPageHost) {
                pf.onMapLayerChanged()
            }
        }
    }

    /**
     * Layers of [allAppLayers] that are listed apart, at the top; none by default.
     */
    protected open fun extraLayers(ctx: Context, allAppLayers: List<LayerDatabase.LayerRecord>): List<LayerDatabase.LayerRecord> =
        emptyList()

    /**
     * Extras are removed from layers here, so they do not appear again in the main group built
     * afterwards.
     */
    override fun createExtraItems(context: Context, layers: MutableList<LayerDatabase.LayerRecord>): List<TreeNode> {
        val extra = extraLayers(context, layers)
        return extractMatchingItems(layers) { extra.contains(it) }
    }

    override fun createLeafItem(layerInfo: LayerDatabase.LayerRecord): TreeNode {
        val leafItem = TreeNode(layerInfo)
        if (selectedLayerId != -1L) {
            leafItem.isSelected = layerInfo.id == selectedLayerId
        }
        return leafItem
    }

    override fun buildAdapter(ctx: Context, isProVersion: Boolean): MultiLevelRecyclerViewAdapter {
        val groups = mutableListOf<TreeNode>()

        val mapView = callback.getMapView(-1)
        val tiledMapLayer = mapView?.tiledMapLayer
        // The map layer's lastModified is the value createLeafItem compares with each record id.
        selectedLayerId = tiledMapLayer?.lastModified ?: -1L

        // True only when a map view exists and is not ready; false without a map view.
        val isRegionSupported = mapView?.let {
            !it.isReady()
        } ?: false

        val layerDatabase = LayerDatabase.getInstance(ctx)

        // Returned as a mutable list because createExtraItems removes records from it.
        val layers = layerDatabase.queryLayers(isRegionSupported)

        val newItems = createExtraItems(ctx, layers)
        if (newItems.isNotEmpty()) {
            groups.addAll(newItems)
        }

        if (layers.isNotEmpty()) {
            val title = ctx.getString(StringIds.layers)
            val root = GroupItem(title, 200)
            layers.forEach { layerInfo ->
                root.addChild(createLeafItem(layerInfo))
            }
            groups.add(root)
        }

        // Look for favorite layers and add those
        val quickAccessItems = layerDatabase.queryLayerInfos(
            "favorite=? AND overlay=?",
            arrayOf("1", "0")
        )

        if (quickAccessItems.isNotEmpty()) {
            val title = ctx.getString(StringIds.favorites)
            val root = GroupItem(title, 202)
            quickAccessItems.forEach { layerInfo ->
                root.addChild(createLeafItem(layerInfo))
            }
            // Inserting at 0 puts favorites ahead of the extras and main group already added.
            groups.add(0, root)
        }

        // Add user defined custom layers
        val customLayers = layerDatabase.queryLayers(isRegionSupported, true)
        if (customLayers.isNotEmpty()) {
            val title = ctx.getString(StringIds.custom_layers)
            val root = GroupItem(title, 201)
            customLayers.forEach { layerInfo ->
                root.addChild(createLeafItem(layerInfo))
            }
            groups.add(root)
        }

        val inflater = mapActivity.layoutInflater
        val adapter = createAdapter(ctx, inflater, groups, isProVersion)
        // This fragment receives leaf toggles through onToggle.
        adapter.itemClickListener = this
        return adapter
    }

    override fun onToggle(leafItem: TreeNode) {
        // Nodes that carry no layer record are ignored.
        val layerInfo = (leafItem.data as LayerDatabase.LayerRecord?) ?: return

        callback.setBaseLayer(layerInfo, -1)

        // The parent is told after a 300 ms delay posted on the list view, and only if it is a
        // LayerPageHost.
        recyclerView.postDelayed({ notifyParentFragment() }, 300L)
    }

    /**
     * buildAdapter replaces this value from the map view on every build, so a preset only affects
     * leaves made before the next build.
     */
    protected fun setSelectedLayerId(id: Long) {
        this.selectedLayerId = id
    }
}
