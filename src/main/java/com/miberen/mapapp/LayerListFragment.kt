/*
 * Lists map layers in an expandable list and lets a tap on a child make it the base layer of the
 * map view identified by mapViewId. createAdapter queries user-defined and system layers from
 * LayerDatabase, groups them, and hands them to the overridable createGroupAdapter. initContent
 * and onChildClick keep the checked row in step with the layer id reported by callbacks. Row
 * positions come from findGroupAndIndex with viewState.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import androidx.fragment.app.FragmentActivity
import app.util.DeviceUtils
import app.bulkdownload.LayerDatabase

/**
 * Shows a list of available layers in an expandable list.
 *
 */
open class LayerListFragment : ExpandableGroupFragment("mtd.col.groups.tab0", "mtd.lst.pos.tab0") {

    companion object {}

    override fun initContent() {
        val currentLayerId = callbacks?.getLayerIdAt(mapViewId)

        // findGroupAndIndex gives -1 when the layer is not found. The row is checked only when the
        // stored group is also expanded.
        val parentChildIdx = findGroupAndIndex(currentLayerId, viewState)
        if (parentChildIdx != -1 && listView.isGroupExpanded(viewState.group)) {
            listView.setItemChecked(parentChildIdx, true)
        }

    }

    /**
     * Creates the adapter of the layer list, or returns null if the activity is not available.
     */
    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val fragActivity: FragmentActivity? = activity
        if (!DeviceUtils.isActivityAlive(fragActivity)) return null

        val mapView = callbacks?.getMapView(mapViewId)
        // The needs-download category is requested only for a TiledMapView that is not offline.
        // With no callbacks or another view type, it is false.
        val showNeedsDownloadCat = mapView is TiledMapView && !mapView.isOffline()

        val dbHelper = LayerDatabase.getInstance(ctx)
        val userDefinedLayers = dbHelper.queryLayers(showNeedsDownloadCat)
        // The second query passes true to fetch the system layers, which get their own titled
        // group.
        val systemLayers = dbHelper.queryLayers(showNeedsDownloadCat, true)

        val systemgroupTitle = ctx.getString(R.string.system_underscore_layer)
        val groups = buildGroups(systemgroupTitle, userDefinedLayers, systemLayers)

        return createGroupAdapter(fragActivity!!, inflater, groups)
    }

    open fun createGroupAdapter(activity: Activity, inflater: LayoutInflater, groupsAndChildrenInfo: ExpandableGroupFragment.ExpandableData): ExpandableLayersListAdapter {
        return ExpandableLayersListAdapter(activity, inflater, groupsAndChildrenInfo, AppUtils.isProVersion(activity.application))
    }

    /**
     * Called when a child item has been clicked.
     *
     * @param parent
     * @param v
     * @param groupPosition
     * @param childPosition
     * @param id
     * @return `true` if the click was handled.
     */
    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val al = payload as ExpandableListAdapter?
        val selectedLyrRec = al?.getChild(groupPosition, childPosition) as LayerDatabase.LayerRecord

        // Falls back to -1 when there are no callbacks.
        val oldLayerId = callbacks?.getLayerIdAt(mapViewId) ?: -1L

        //check if selection has changed:
        val newLayerId = selectedLyrRec.id
        // Tapping the layer that is already shown reports the click as unhandled and changes
        // nothing.
        if (newLayerId == oldLayerId) {
            return false
        }

        // The click result is setBaseLayer's answer, or false without callbacks. Only on success
        // are the new row checked, the old one unchecked and dismissElleRoDelayed called.
        return callbacks?.setBaseLayer(selectedLyrRec, mapViewId)?.also { res ->
            if (res) {
                listView.setItemChecked(findGroupAndIndex(newLayerId, viewState), true)
                listView.setItemChecked(findGroupAndIndex(oldLayerId, viewState), false)
                dismissElleRoDelayed()
            }
        } ?: false
    }
}
