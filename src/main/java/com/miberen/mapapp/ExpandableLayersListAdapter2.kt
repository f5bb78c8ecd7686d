/*
 * Supplies an ExpandableListView with groups of map layers and overlays. The constructor fills two
 * parallel lists, group titles and group item collections, through loadGroups, and every adapter
 * method indexes both by group position. A group row shows its title. A child row shows the label
 * from getChildLabel, and shows the layer-type icon only when showsVisibilityToggle allows it.
 * Rows are recycled through holder objects kept in each view's tag, so findViewById runs only when
 * a row is first inflated.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.bulkdownload.LayerDatabase
import app.overlay.MapOverlay
import app.res.ResStrings

/**
 * Adapter to use with an ExpandableListView, listing the layers in groups.
 *
 */

open class ExpandableLayersListAdapter2(ctx: Context, private val mapView: MapView, private val overlayManager: MapOverlayManager?, private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

    private val appContext: Context = ctx.applicationContext
    /**
     * Index-aligned with groupItems: entry i here is the title of the collection at index i there,
     * which is why loadGroups always adds to both lists together.
     */
    private val groupTitles = ArrayList<String>()
    private val groupItems = ArrayList<Collection<*>>()


    /**
     * loadGroups is open and runs here, so an override executes before a subclass's own properties
     * are initialized.
     */
    init {
        loadGroups()
    }

    /**
     * Hands out the adapter's own list, so changes a caller makes show up in the adapter's counts
     * and children.
     */
    fun getChildLists() : ArrayList<Collection<*>> = groupItems

    /**
     * Layer records are labelled by toString and overlays by the overlay manager, which must be
     * non-null for an overlay child or the !! throws. Anything else, including a null child, gets
     * the unknown label.
     */
    private fun getChildLabel(groupPosition: Int, childPosition: Int): String {
        val obj = getChild(groupPosition, childPosition)

        return when (obj) {
            is LayerDatabase.LayerRecord -> obj.toString()
            is MapOverlay -> overlayManager!!.describeOverlay(appContext, obj)
            else -> appContext.getString(ResStrings.unknownLabel)
        }
    }

    /**
     * True only for a layer record that is not flagged as bulk download; overlays and any other
     * child give false.
     */
    private fun showsVisibilityToggle(groupPosition: Int, childPosition: Int): Boolean =
            when (val obj = getChild(groupPosition, childPosition)) {
                is LayerDatabase.LayerRecord -> {
                    if (obj.bulkDownload) {
                        false
                    } else {
                        true
                    }
                }
                else -> false
            }


    protected open fun loadGroups() {
        val ldb = LayerDatabase.getInstance(appContext)

        // Counts as offline only when the map view is a TiledMapView that reports offline; any
        // other map view queries the online layers.
        val offlineMode = (mapView as? TiledMapView)?.isOffline() ?: false

        val baseLayerRecordList = ldb.queryLayers(offlineMode)
        val visibleOverlays = ldb.queryVisibleOverlays()
        val persistableOverlays = overlayManager?.getPersistableOverlays()

        // The base-layer group is added unconditionally and first, so it is group 0.
        groupTitles.add(appContext.getString(R.string.baseLayersTitle))
        groupItems.add(baseLayerRecordList)

        /*
         * check if there are any bulk-download-layers and if so, add a group to the list.
         */
        val bulkLList = ldb.queryLayers(offlineMode, true)
        // Empty groups are skipped, which shifts later positions. For example, with no bulk layers
        // but some visible overlays, the visible overlays become group 1 instead of group 2.
        if (bulkLList.size > 0) {
            groupTitles.add(appContext.getString(R.string.bulkLayersTitle))
            groupItems.add(bulkLList)
        }

        if (visibleOverlays.size > 0) {
            groupTitles.add(appContext.getString(R.string.visibleOverlaysTitle))
            groupItems.add(visibleOverlays)
        }

        // persistableOverlays is null when the adapter has no overlay manager, and then this group
        // is left out.
        if (persistableOverlays != null && !persistableOverlays.isEmpty()) {
            groupTitles.add(appContext.getString(R.string.persistableOverlaysTitle))
            groupItems.add(persistableOverlays)
        }
    }

    override fun getGroup(groupPosition: Int): Any {
        return groupTitles[groupPosition]
    }

    override fun getGroupCount(): Int = groupTitles.size

    /**
     * Ids are plain positions, and hasStableIds reports true for them.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
        return true
    }


    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolderGroup
        if (convertView == null) {
            // Inflated against the parent without attaching, so the root view gets the parent's
            // layout params.
            v = inflater.inflate(ResourceIdBlockA.LAYER_LIST_GROUP, parent, false)

            holder = ViewHolderGroup()
            holder.textView = v.findViewById(R.id.groupTitle)

            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolderGroup
        }

        holder.textView.text = getGroup(groupPosition).toString()

        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // groupItems holds Collections, but each group is read as a List here and in getChild, so
        // every group added must be a List or the cast throws.
        return (groupItems[groupPosition] as List<*>).size
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return (groupItems[groupPosition] as List<*>)[childPosition]
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolderChild
        if (convertView == null) {
            v = inflater.inflate(ResourceIdBlockA.LAYER_LIST_CHILD, null)

            holder = ViewHolderChild()
            holder.layerLabelCTV = v.findViewById(android.R.id.text1)
            holder.layerVisibilityButton = v.findViewById(R.id.layerVisibilityButton)
            holder.iconLayerTypeIV = v.findViewById(R.id.iconLayerType)

            v.tag = holder
        } else {
            v = convertView

            holder = convertView.tag as ViewHolderChild
        }

        holder.layerLabelCTV.text = getChildLabel(groupPosition, childPosition)

        // GONE rather than INVISIBLE, so a hidden icon also gives up its space in the row.
        holder.iconLayerTypeIV.visibility = if (showsVisibilityToggle(groupPosition, childPosition)) View.VISIBLE else View.GONE

        return v
    }

    internal class ViewHolderChild {
        lateinit var layerLabelCTV: CheckedTextView
        lateinit var layerVisibilityButton: ImageButton
        lateinit var iconLayerTypeIV: ImageView
    }

    internal class ViewHolderGroup {
        lateinit var textView: TextView
    }


}
