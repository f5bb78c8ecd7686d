/*
 * Builds the tree of base map layers for the layer toggle page and blocks toggling of purchasable
 * layers the user does not own. buildAdapter queries all layers, sorts them into top groups with
 * ids 100, 101, 200 and 201, and hands them to an OwnedLayersAdapter, which it then wires to the
 * in-app purchase manager. onToggle asks that same adapter for ownership, so buildAdapter must
 * have run and set the manager before toggles are checked against purchases.
 */
package ellero

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.ExpandableLayersListFragment
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ProUpgradeManager
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ui.GroupItem
import com.miberen.mapapp.ui.MultiLevelRecyclerViewAdapter
import com.miberen.mapapp.ui.TreeNode
import app.ui.ConfirmDialog
import mapsources.LayerIds
import app.util.DialogHelper

/**
 * The layers part of the toggle-fragment.
 */
class LayersPageFragment : MapLayersToggleFragment() {

    /**
     * Check if the given layerInfo is from a bundled set.
     */
    private fun isBundledLayer(layerInfo: LayerDatabase.LayerRecord): Boolean {
        return LayerIdSets.bundledLayers().contains(layerInfo.className)
    }

    override fun extraLayers(ctx: Context, allAppLayers: List<LayerDatabase.LayerRecord>): List<LayerDatabase.LayerRecord> {
        return emptyList()
    }

    /**
     * Remove layers that are already added to the [groupItem] from the [allLayers].
     *
     * @param groupItem The item to check the children of.
     * @param allLayers The list to remove entries from.
     */
    private fun removeGroupLayers(groupItem: GroupItem, allLayers: List<LayerDatabase.LayerRecord>) {
        // Changes the passed list in place through a cast, so the caller's allAppLayers loses each
        // child already placed in the group.
        groupItem.children.forEach {
            (allLayers as MutableCollection<Any?>).remove(it.data)
        }
    }

    override fun buildAdapter(ctx: Context, isProVersion: Boolean): MultiLevelRecyclerViewAdapter {
        val topGroups = mutableListOf<GroupItem>()

        val mapView = callback
        val mapController = mapView.getMapView(-1)
        // Falls back to -1 when there is no controller or no current tiled layer.
        val selectedId = mapController?.tiledMapLayer?.lastModified ?: -1L
        setSelectedLayerId(selectedId)

        // True only when a controller exists and reports not ready; a missing controller gives
        // false.
        val nonReadyOnly = mapController?.isReady() == false

        val layerDB = LayerDatabase.getInstance(ctx)
        val allAppLayers = layerDB.queryLayers(nonReadyOnly).apply { addAll(layerDB.queryLayers(nonReadyOnly, true)) }

        // The first list holds records whose class name is in the system-layer set and goes to
        // group 100; the second, everything else, is the pool for the bundled group.
        val (userLayers: List<LayerDatabase.LayerRecord>, systemLayers: List<LayerDatabase.LayerRecord>) = allAppLayers.partition { LayerIdSets.systemLayers().contains(it.className) }
        val bundledLayers = ArrayList(systemLayers)

        // add system layers
        val systemLayersGroup = GroupItem(ctx.getString(LayerIds.systemLayersTitle), 100)
        userLayers.forEach { systemLayersGroup.addChild(createLeafItem(it)) }
        // Removal must happen before the isNotEmpty check below, so that group 200 only gets
        // layers claimed by neither group 100 nor group 101.
        removeGroupLayers(systemLayersGroup, allAppLayers)
        topGroups.add(systemLayersGroup)

        // add bundled layers -> filter all layers
        val bundledLayersGroup = GroupItem(getString(LayerIds.bundledLayersTitle), 101)
        // Only records whose class name is in the bundled set become children here.
        bundledLayersGroup.addChildren(extractMatchingItems(bundledLayers) { isBundledLayer(it) })
        removeGroupLayers(bundledLayersGroup, allAppLayers)
        topGroups.add(bundledLayersGroup)

        // add local bulk downloads that are no system nor bundled layers
        if (allAppLayers.isNotEmpty()) {
            val bulkDlGroup = GroupItem(ctx.getString(ResourceIdBlockE.otherLayersTitle), 200)
            allAppLayers.forEach { bulkDlGroup.addChild(createLeafItem(it)) }
            topGroups.add(bulkDlGroup)
        }

        // add owned layers
        val owned = layerDB.queryUserLayers(nonReadyOnly, true)
        if (owned.isNotEmpty()) {
            val ownedGroup = GroupItem(ctx.getString(ResourceIdBlockE.ownedLayersTitle), 201)
            owned.forEach {
                ownedGroup.addChild(createLeafItem(it))
            }
            topGroups.add(ownedGroup)
        }

        val adapter = createListAdapter(ctx, requireActivity().layoutInflater, topGroups, isProVersion)
        adapter.itemClickListener = this
        // The manager is attached only when the fragment has an activity; the cast relies on
        // createListAdapter below returning an OwnedLayersAdapter.
        val iabApp = activity?.application
        if (iabApp != null) {
            val ownedAdapter = adapter as OwnedLayersAdapter
            val iabManager = MapSettings.getSpecifics(ctx).createDownloader(iabApp)
            ownedAdapter.setIabManager(iabManager as ProUpgradeManager)
        }

        return adapter
    }

    override fun createListAdapter(ctx: Context, inflater: LayoutInflater, topGroups: List<GroupItem>, isProVersion: Boolean): LayersListAdapter {
        return OwnedLayersAdapter(ctx, inflater, topGroups, isProVersion)
    }

    override fun onToggle(leafItem: TreeNode) {
        // Nodes without a layer record are ignored.
        val layerInfo = leafItem.data as LayerDatabase.LayerRecord? ?: return

        // Layers that need a purchase can only be toggled when they are owned
        if (ExpandableLayersListFragment.topoLayerClasses.contains(layerInfo.className)) {
            val layersAdapter = layerAdapter as OwnedLayersAdapter
            // An unowned purchasable layer gets a dialog with only the positive button and is not
            // toggled.
            if (!layersAdapter.isLayerOwned(layerInfo)) {
                val dlg = ConfirmDialog()
                val args = Bundle()
                args.putCharSequence("msg_cs", getText(ResourceIdBlockE.purchaseRequiredMessage))
                args.putInt("action", 34534)
                args.putBoolean("bt.neg.visible", false)
                dlg.arguments = args
                DialogHelper.showDialog(activity, dlg)
                return
            }
        }
        super.onToggle(leafItem)
    }
}
