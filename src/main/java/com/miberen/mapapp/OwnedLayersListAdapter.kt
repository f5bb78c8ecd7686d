package com.miberen.mapapp

import android.app.Activity
import android.view.LayoutInflater
import app.bulkdownload.LayerDatabase
import icons.LayerIcons

/**
 * Subclass for the layers list adapter. This one shows the different icons depending on the
 * ownership. (Unowned, owned)
 *
 * @param activity the activity
 * @param inflater the layout inflater for the views
 * @param groupsAndChildrenInfo the [ExpandableGroupFragment.ExpandableData] with the group names and group children
 */
class OwnedLayersListAdapter(
    activity: Activity,
    inflater: LayoutInflater,
    groupsAndChildrenInfo: ExpandableGroupFragment.ExpandableData,
    private val fragment: ExpandableLayersListFragment,
    restricted: Boolean,
) : ExpandableLayersListAdapter(activity, inflater, groupsAndChildrenInfo, restricted) {

    override fun getChildIcon(layerInfo: LayerDatabase.LayerRecord): Int {
        return if (ExpandableLayersListFragment.topoLayerClasses.contains(
                layerInfo.className
            )
        ) {
            if (fragment.checkOwnership(layerInfo)) LayerIcons.OWNED else LayerIcons.NOT_OWNED
        } else {
            super.getChildIcon(layerInfo)
        }
    }
}
