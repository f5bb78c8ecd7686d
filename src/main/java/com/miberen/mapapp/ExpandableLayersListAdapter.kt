package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import app.bulkdownload.LayerDatabase

/**
 * Base class for the layers list adapter.
 *
 * @param ctx the context
 * @param inflater the layout inflater for the views
 * @param groups the list of group names
 * @param children the list of children
 */
open class ExpandableLayersListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    private val groups: List<String>,
    private val children: List<List<LayerDatabase.LayerRecord>>,
    private val restricted: Boolean,
) : BaseExpandableListAdapter() {

    /**
     * Constructor
     *
     * @param ctx the context
     * @param inflater the layout inflater for the views
     * @param groupsAndChildrenInfo the [ExpandableGroupFragment.ExpandableData] with the group names and group children
     */
    constructor(
        ctx: Context,
        inflater: LayoutInflater,
        groupsAndChildrenInfo: ExpandableGroupFragment.ExpandableData,
        restricted: Boolean,
    ): this(ctx, inflater, groupsAndChildrenInfo.groups,  groupsAndChildrenInfo.children as List<List<LayerDatabase.LayerRecord>>, restricted)

    private val ownedLayers = MapSettings.getSpecifics(ctx).getTcInfoClassNames()
    private val isTablet = ctx.applicationContext.resources.getBoolean(BoolRes.IS_TABLET)
    private var settings: LayerProvider? = null

    init {
        if (isTablet) {
            settings = MapSettings.getSpecifics(ctx)
        }
    }

    /**
     * Build the string for the child view.
     *
     * @param layerInfo the [LayerDatabase.LayerRecord]
     * @return the string for the layer.
     */
    private fun buildChildLabel(layerInfo: LayerDatabase.LayerRecord): String {
        val desc: String? = layerInfo.desc

        if (desc?.let { it.isBlank() } != false) {
            return layerInfo.label
        }
        return layerInfo.label + " (${desc})"
    }

    /**
     * Check if the layer is owned, depending on the 'restricted'-flag and the
     * list of owned layers.
     *
     * @param layerInfo the [LayerDatabase.LayerRecord]
     */
    private fun isOwned(layerInfo: LayerDatabase.LayerRecord): Boolean {
        if (restricted) {
            return false
        }
        return ownedLayers.contains(layerInfo.className)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): LayerDatabase.LayerRecord {
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroup(groupPosition: Int) = groups[groupPosition]

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Get the indicator icon for the [LayerDatabase.LayerRecord].
     *
     * @param layerInfo the [LayerDatabase.LayerRecord]
     * @return [DrawableIds.LAYER_OWNED], [DrawableIds.LAYER_AVAILABLE] or -1 for no icon.
     */
    open fun getChildIcon(layerInfo: LayerDatabase.LayerRecord): Int {
        val isBulkDownload = layerInfo.bulkDownload
        val owned = isOwned(layerInfo)

        if (isBulkDownload && !owned) {
            return -1 /* don't show any icon */
        } else if (owned) {
            return DrawableIds.LAYER_OWNED
        }
        return DrawableIds.LAYER_AVAILABLE
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        _convertView: View?,
        parent: ViewGroup,
    ): View {
        val v: View
        val holder: ExpandableLayersListAdapter2.ViewHolderChild
        if (_convertView == null) {
            v = inflater.inflate(ResourceIdBlockA.LAYER_LIST_CHILD, parent, false)
            holder = ExpandableLayersListAdapter2.ViewHolderChild()
            holder.layerLabelCTV = v.findViewById(android.R.id.text1)
            holder.layerVisibilityButton = v.findViewById(R.id.layerVisibilityButton)
            holder.iconLayerTypeIV = v.findViewById(R.id.iconLayerType)
            v.tag = holder
        } else {
            v = _convertView
            holder = v.tag as ExpandableLayersListAdapter2.ViewHolderChild
        }
        val layerInfo = getChild(
            groupPosition, childPosition
        )
        holder.layerLabelCTV.text = buildChildLabel(layerInfo)
        val iconId = getChildIcon(layerInfo)
        holder.iconLayerTypeIV.visibility = if (iconId == -1) View.GONE else View.VISIBLE
        if (iconId != -1) {
            holder.iconLayerTypeIV.setImageResource(iconId)
        }
        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        _convertView: View?,
        parent: ViewGroup,
    ): View {
        val v: View
        val holder: ExpandableLayersListAdapter2.ViewHolderGroup
        if (_convertView == null) {
            v = inflater.inflate(ResourceIdBlockA.LAYER_LIST_GROUP, null)
            holder = ExpandableLayersListAdapter2.ViewHolderGroup()
            holder.textView = v.findViewById(R.id.groupTitle)
            v.tag = holder
        } else {
            v = _convertView
            holder = v.tag as ExpandableLayersListAdapter2.ViewHolderGroup
        }
        val label = getGroup(groupPosition)
        holder.textView.text = label
        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
