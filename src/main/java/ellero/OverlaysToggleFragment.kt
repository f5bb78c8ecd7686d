/*
 * Lists overlays that fit the current base layer's projection and tile size, and shows or removes
 * an overlay when a leaf is toggled. buildAdapter records the base layer, its srid, its tile size
 * and the current overlay id, filters the database overlays, and groups them as favorites, extras,
 * main group and custom overlays. After the list is shown, onListReady fills the header text with
 * the base layer's description when the projection differs from 3857. Toggling updates the leaf's
 * selection from the map's result and informs the parent, which must be a LayerPageHost.
 */
package ellero

import android.content.Context
import android.view.View
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.MapController
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ui.MultiLevelRecyclerViewAdapter
import com.miberen.mapapp.ui.GroupItem
import com.miberen.mapapp.ui.TreeNode

/**
 * Fragment for listing overlays in a hierarchical list.
 */
abstract class OverlaysToggleFragment :
    BaseElleRoFragment("scroll_pos_overlays2", "collapsed_overlays2"),
    GroupItem.OnNodeToggleListener {

    /**
     * Set on the worker thread in buildAdapter and read on the main thread in onListReady.
     */
    private var showSridInfo = false

    protected var tiledMapLayer: TiledMapLayer? = null
    protected var srid: Int = 3857
    protected var selectedOverlayId: Long = -1L

    /**
     * Returns the base layer's name, or "name, description" when the description is non-blank;
     * without a base layer it returns an empty string.
     */
    private fun buildLayerDescription(ctx: Context): String {
        val layer = tiledMapLayer ?: return ""

        val name = layer.getLocalizedName(ctx)
        return layer.getDescription(ctx)?.let {
            if (!it.isBlank()) {
                "$name, $it"
            } else name
        } ?: name
    }

    /**
     * Layers of [allAppLayers] that are listed apart, at the top; none by default.
     */
    protected open fun extraLayers(ctx: Context, allAppLayers: List<LayerDatabase.LayerRecord>): List<LayerDatabase.LayerRecord> =
        emptyList()

    override fun createExtraItems(context: Context, layers: MutableList<LayerDatabase.LayerRecord>): List<TreeNode> {
        val extra = extraLayers(context, layers)
        return extractMatchingItems(layers) { extra.contains(it) }
    }

    override fun createLeafItem(layerInfo: LayerDatabase.LayerRecord): TreeNode {
        val leafItem = TreeNode(layerInfo)
        if (selectedOverlayId != -1L) {
            leafItem.isSelected = layerInfo.id == selectedOverlayId
        }
        return leafItem
    }

    override fun buildAdapter(ctx: Context, isProVersion: Boolean): MultiLevelRecyclerViewAdapter {
        val groups = mutableListOf<TreeNode>()

        val mapView = callback.getMapView(-1)
        val isRegionSupported = mapView?.let { !it.isReady() } ?: false

        selectedOverlayId = mapView?.tiledOverlay?.lastModified ?: -1L

        val layerDatabase = LayerDatabase.getInstance(ctx)

        tiledMapLayer = mapView?.tiledMapLayer

        // Without a base layer, the filter falls back to srid 3857 and 256-pixel tiles.
        srid = tiledMapLayer?.srid ?: 3857
        val tileSizePx = tiledMapLayer?.tileSizePx ?: 256

        // buildAdapter sets this on every build, overriding any earlier setShowSridInfo call.
        showSridInfo = srid != 3857

        // only overlays matching the projection and tile size of the current map layer
        val layers = layerDatabase.queryOverlays(isRegionSupported)
            .filter { it.crs == srid && it.tileSize == tileSizePx }
            .toMutableList()
        // Extras are taken after the srid and tile-size filter, so extraLayers only sees overlays
        // that passed it.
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
            arrayOf("1", "1")
        )

        // The favorites query does not apply the srid and tile-size filter, so favorites can list
        // overlays the main group excludes.
        if (quickAccessItems.isNotEmpty()) {
            val title = ctx.getString(StringIds.favorites)
            val root = GroupItem(title, 202)
            quickAccessItems.forEach { layerInfo ->
                root.addChild(createLeafItem(layerInfo))
            }
            // Inserting at 0 puts favorites ahead of the extras and main group already added.
            groups.add(0, root)
        }

        // Add user defined custom overlays
        val customLayers = layerDatabase.queryUserLayers(
            isRegionSupported,
            true,
            tiledMapLayer?.lastModified
        )
        // The query gets the base layer's lastModified, which is null when there is no base layer.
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
        adapter.itemClickListener = this
        return adapter
    }

    /**
     * The projection line needs srid != 3857 on its own, so a subclass that forces showSridInfo on
     * for 3857 gets only the description line.
     */
    override fun onListReady() {
        if (showSridInfo) {
            context?.also { ctx ->
                val descText = buildLayerDescription(ctx)
                var text =
                    getString(StringIds.overlays_for_layer, descText)

                if (srid != 3857) {
                    text += "\n(${getString(StringIds.projection)} EPSG:${srid})"
                }

                tvLayersDesc.text = text
                tvLayersDesc.visibility = View.VISIBLE
            }
        } else {
            tvLayersDesc.visibility = View.GONE
        }
    }

    override fun onToggle(leafItem: TreeNode) {
        val layerInfo = (leafItem.data as LayerDatabase.LayerRecord?) ?: return
        // The leaf's selection follows the outcome: false after removal, otherwise whatever
        // setting the overlay returned.
        leafItem.isSelected = callback.toggleLayer(layerInfo)
        // Unlike the base-layer list, this cast throws if the parent is not a LayerPageHost.
        val parentFragment = parentFragment as LayerPageHost
        parentFragment.onOverlayToggled()
    }

    /**
     * Shows [layerInfo] as the overlay of the map, or removes it when it is the overlay shown.
     *
     * @return `true` if the overlay is shown afterwards.
     */
    private fun MapController.toggleLayer(layerInfo: LayerDatabase.LayerRecord): Boolean {
        // If the tapped record is already the shown overlay, it is removed; otherwise the record
        // is shown as the overlay.
        if (getMapView(-1)?.tiledOverlay?.lastModified == layerInfo.id) {
            removeOverlay(-1)
            return false
        }
        return setTiledOverlayFromLayerInfo(layerInfo, -1)
    }

    protected fun setShowSridInfo(show: Boolean) {
        this.showSridInfo = show
    }

    /**
     * Collapses every group and redraws the list; it does nothing before the adapter has loaded.
     */
    fun clearSelection() {
        layerAdapter?.also { adapter ->
            adapter.collapseAll(null)
            adapter.notifyDataSetChanged()
        }
    }
}
