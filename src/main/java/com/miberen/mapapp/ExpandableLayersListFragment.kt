/*
 * Sorts the built-in layer records into premium, topo and remaining groups by class name, appends
 * the user layers, and hands the result to an adapter that shows ownership icons. Ownership is
 * decided by checkOwnership, which is used both for click handling and, through the adapter built
 * in createGroupAdapter, for icon choice. It looks up a SKU through the downloader cast to
 * ProUpgradeManager and remembers owned records in a set shared by all instances. A click on an
 * unowned topo layer shows a dialog instead of the default handling.
 */
package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import app.bulkdownload.LayerDatabase
import ids.LayerIds
import app.ui.ConfirmDialog
import app.util.DialogHelper

/**
 * Fragment that shows the available layers in an expandable list view.
 */
class ExpandableLayersListFragment : LayerListFragment() {

    companion object {
        /**
         * The set lives in the companion object and is only ever added to, so once a record is
         * found owned, the billing lookup is skipped for as long as the class stays loaded. Hits
         * depend on LayerRecord's equals and hashCode.
         */
        private val ownedLayerCache = HashSet<LayerDatabase.LayerRecord>()

        /**
         * Class names of the layers shown in the premium group.
         */
        private val premiumLayerClasses = listOf(
            MiberenSMMTileCacheInfo::class.java.name,
            GetLostMapsTiledMapLayer::class.java.name,
            GetLostMaps25KTiledMapLayer::class.java.name,
            NationalBaseMapTileCacheInfo2::class.java.name,
            NationalBaseMapTileCacheInfo3::class.java.name,
            NatMapTopo100kMapLayer::class.java.name,
            QueenslandTopoTileCacheInfo::class.java.name,
            QueenslandBaseMapLayer::class.java.name,
            QueenslandTopoTileCacheInfo::class.java.name,
            NSWBaseMapTileCacheInfo::class.java.name,
            NSWTopoTileCacheInfo::class.java.name,
            NSWLPIMapTileCacheInfo::class.java.name,
            NSWImageryTileCacheInfo::class.java.name,
            NTLISWMSTileCacheInfo::class.java.name,
            SouthAustraliaTopoTiledMapLayer::class.java.name,
            SouthAustraliaStreetTiledMapLayer::class.java.name,
            SouthAustraliaImageryTiledMapLayer::class.java.name,
            TasmaniaTopoTCInfo::class.java.name,
            TasmaniaImageryTCInfo::class.java.name,
            GeologyTCInfo::class.java.name,
            HydrologyTiledMapLayer::class.java.name,
            LandCoverMapLayer::class.java.name,
        )

        /**
         * Class names of the layers that have to be owned before they can be used.
         *
         * @return list of class names
         */
        val topoLayerClasses = listOf(
            WATopoMapsTCInfo::class.java.name,
            VICTopoMapsTCInfo::class.java.name,
        )
    }

    /**
     * Check, if the layer is one of [topoLayerClasses] and the user owns it.
     * Owned layers are cached.
     *
     * @param layerInfo the layer info
     * @return true, if the user is in possession of this layer; false otherwise
     */
    internal fun checkOwnership(layerInfo: LayerDatabase.LayerRecord): Boolean {
        // Any class not in topoLayerClasses yields false here, whether or not it is premium.
        if (topoLayerClasses.contains(layerInfo.className)) {
            if (ownedLayerCache.contains(layerInfo)) {
                return true
            }
            // Without an attached activity the downloader cannot be built, so false is returned
            // and nothing is cached; a later call tries again.
            val act = activity ?: return false

            val mapExt =
                MapSettings.getSpecifics(context).createDownloader(act.application)
            // The cast throws ClassCastException if the downloader is not a ProUpgradeManager.
            val upgradeManager = mapExt as ProUpgradeManager
            // The inner return leaves checkOwnership directly. A layer with no SKU falls to the
            // elvis branch and yields false.
            return upgradeManager.getSkuForLayer(layerInfo)?.let {
                val result = upgradeManager.getSkuOwnership(it) == PurchasableProduct.OwnershipState.OWNED
                // Only positive results are cached, so an unowned layer is checked again on every
                // call, for example after a purchase.
                if (result) {
                    ownedLayerCache.add(layerInfo)
                }
                return result
            } ?: return false
        }
        return false
    }

    override fun buildGroups(
        builtInLayersLabel: String,
        layerInfosBuiltin: ArrayList<*>,
        layerInfosUser: ArrayList<*>?,
    ): ExpandableGroupFragment.ExpandableData {

        // The groups and children lists stay parallel: children at index i holds the records shown
        // under groups[i].
        val groups = ArrayList<String>()
        val children = ArrayList<List<*>>()

        val proLayers = ArrayList<LayerDatabase.LayerRecord>()
        val topoLayers = ArrayList<LayerDatabase.LayerRecord>()
        val otherLayers = ArrayList<LayerDatabase.LayerRecord>()

        // Entries that are not LayerRecord are dropped. The premium test runs first, so a class
        // listed in both lists lands in the premium group.
        for (layerInfo in layerInfosBuiltin.filterIsInstance<LayerDatabase.LayerRecord>()) {
            if (premiumLayerClasses.contains(layerInfo.className)) {
                proLayers.add(layerInfo)
            } else if (topoLayerClasses.contains(layerInfo.className)) {
                topoLayers.add(layerInfo)
            } else {
                otherLayers.add(layerInfo)
            }
        }

        // Groups are added in a fixed order: premium, topo, other built-in, then user. A category
        // with no entries gets no group, so with no premium layers the topo group sits at position
        // 0. onChildClick resolves positions against this layout.
        if (proLayers.isNotEmpty()) {
            addGroupIfNotEmpty(LayerIds.PREMIUM, groups, children, proLayers)
        }

        if (topoLayers.isNotEmpty()) {
            addGroupIfNotEmpty(LayerIds.TOPO, groups, children, topoLayers)
        }

        if (otherLayers.isNotEmpty()) {
            addGroupIfNotEmpty(
                ResourceIdBlockE.BUILT_IN_LAYERS,
                groups,
                children,
                otherLayers
            )
        }

        // A null or empty user list adds no group.
        if (!layerInfosUser.isNullOrEmpty()) {
            addGroupIfNotEmpty(
                ResourceIdBlockE.USER_LAYERS,
                groups,
                children,
                layerInfosUser
            )
        }

        return ExpandableGroupFragment.ExpandableData(groups, children)
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = payload
        // Positions are resolved through the adapter, so they follow the group layout built in
        // buildGroups.
        val layerInfo = adapter?.getChild(groupPosition, childPosition) as LayerDatabase.LayerRecord

        if (topoLayerClasses.contains(layerInfo.className)) {
            // An owned topo layer gets the normal click handling. An unowned one gets a
            // ConfirmDialog and the click goes no further.
            return if (checkOwnership(layerInfo)) {
                super.onChildClick(parent, v, groupPosition, childPosition, id)
            } else {
                val dlg = ConfirmDialog()
                val args = Bundle().apply {
                    // The dialog arguments carry the not-owned text, an action code and a false
                    // value under "bt.neg.visible".
                    putCharSequence("msg_cs", getText(ResourceIdBlockE.TOPO_LAYER_NOT_OWNED))
                    putInt("action", 34534)
                    putBoolean("bt.neg.visible", false)
                }
                dlg.arguments = args
                DialogHelper.show(activity, dlg)
                // Returning false tells the list view that the click was not handled.
                false
            }
        }
        return super.onChildClick(parent, v, groupPosition, childPosition, id)
    }

    override fun createGroupAdapter(
        activity: Activity,
        inflater: LayoutInflater,
        groupsAndChildrenInfo: ExpandableGroupFragment.ExpandableData,
    ): ExpandableLayersListAdapter {
        // The pro-version flag is passed as 'restricted'. On pro builds the base adapter's isOwned
        // is therefore false for every layer, and icons for non-topo layers then depend only on
        // bulkDownload.
        return OwnedLayersListAdapter(
            activity,
            inflater,
            groupsAndChildrenInfo,
            this,
            AppUtils.isProVersion(activity.application)
        )
    }
}
