/*
 * Renders a tree of layer groups and layer leaves in a RecyclerView, built on
 * MultiLevelRecyclerViewAdapter and a GroupTree made from the given groups. View type 2 is a group
 * header, 3 is a sub group header and any other type is a layer leaf; getItemViewType,
 * onCreateViewHolder and bindItem all rely on this mapping. Subclasses shape the output through
 * three hooks: groupColor for header backgrounds, iconResFor for header icons and bindLayerIcon
 * for leaf icons, with purchase- and bulk-based defaults used when bindLayerIcon returns false.
 * The adapter registers itself as its own group click listener.
 */
package ellero

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import appres.ColorRes
import appres.DrawableRes
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.GroupItem
import com.miberen.mapapp.ui.GroupTree
import com.miberen.mapapp.ui.MultiLevelRecyclerViewAdapter
import com.miberen.mapapp.ui.TreeNode

/**
 * Adapter implementation for the list-view that shows all the available
 * layers in a tree-mode.
 */
open class LayersListAdapter(
    ctx: Context, inflater: LayoutInflater, layerGroups: List<GroupItem>, private val isProVersion: Boolean
) : MultiLevelRecyclerViewAdapter(inflater, GroupTree(layerGroups)), GroupItem.OnGroupBindListener {

    companion object {}

    private val context = ctx

    private val enabledColor = ContextCompat.getColor(ctx, ColorRes.groupHeaderBackground)

    private val disabledColor = ContextCompat.getColor(ctx, ColorRes.subgroupHeaderBackground)

    /**
     * Read once when the adapter is created, and used by isLayerPurchased to mark in-app purchased
     * layers.
     */
    private val ownedLayerIds = MapSettings.getSpecifics(ctx).getTcInfoClassNames()

    /**
     * Left margin for each tree depth level, taken from the list indent dimension.
     */
    private val indentPx: Int

    init {
        groupClickListener = this
        indentPx = ctx.resources.getDimensionPixelOffset(DimenRes.listIndent)
    }

    /**
     * Returns the color to use for the given group item.
     *
     * @param ctx The context to work in.
     * @param groupItem The group-item to get the color for.
     * @return The color.
     */
    protected open fun groupColor(ctx: Context, groupItem: GroupItem): Int {
        // Headers of type 2 get enabledColor and all others get disabledColor; subclasses override
        // this per group id.
        return if (groupItem.viewType == 2) enabledColor else disabledColor
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder, groupItem: GroupItem) {
        val holder = viewHolder as GroupViewHolder
        // Puts the expanded or collapsed indicator on the left side of the title, chosen from the
        // group's current state.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(
                context,
                if (groupItem.isExpanded) DrawableIds.groupExpanded else DrawableIds.groupCollapsed
            ), null, null, null
        )
    }

    override fun getItemViewType(i: Int): Int {
        return getFlatItems()[i].viewType
    }

    /**
     * Check if the class Name is in the current ownedLayerIds filter.
     * Always `false` in the pro version.
     *
     * @param layerInfo The layer to check.
     * @return `true` if it is in the in-app purchasable layer-set.
     */
    private fun isLayerPurchased(layerInfo: LayerDatabase.LayerRecord): Boolean {
        // In the pro version nothing is treated as purchased, so the purchasable-layer icon never
        // shows there.
        if (isProVersion) return false
        return ownedLayerIds.contains(layerInfo.className)
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, flatList: List<TreeNode>, i: Int) {
        when {
            // 2: group header, 3: sub group header
            holder.itemViewType == 3 || holder.itemViewType == 2 -> {
                val groupItem = (flatList[i] as GroupItem)
                val groupViewHolder = holder as GroupViewHolder
                val groupId = groupItem.id.toInt()

                val groupColor = groupColor(context, groupItem)
                // A color of -1 leaves the view's background as it is.
                if (groupColor != -1) {
                    groupViewHolder.itemView.setBackgroundColor(groupColor)
                }
                groupViewHolder.titleView.text = groupItem.label

                // For -1 the icon view is hidden, and its image is left as it is.
                val iconId = iconResFor(groupId)
                if (iconId != -1) {
                    ContextCompat.getDrawable(context, iconId)?.let { icon ->
                        groupViewHolder.iconView.setImageDrawable(icon)
                    }
                    // The icon shares the header's background color.
                    groupViewHolder.iconView.setBackgroundColor(groupColor)
                    groupViewHolder.iconView.visibility = View.VISIBLE
                } else {
                    groupViewHolder.iconView.visibility = View.GONE
                }

                when {
                    groupViewHolder.itemViewType == 3 -> {
                        val indentLevel = groupItem.depth
                        // Sub group headers are indented by depth times indentPx; for example,
                        // depth 2 with an indentPx of 16 gives a 32 px margin, while depth 0
                        // leaves the margin unchanged.
                        if (indentLevel > 0) {
                            val llp = holder.itemView.layoutParams as RecyclerView.LayoutParams
                            llp.leftMargin = indentLevel * indentPx
                        }
                    }
                }
            }
            else -> {
                val checkableTreeNode: TreeNode = flatList[i]
                val leafViewHolder = holder as LayerViewHolder

                val layerInfo = checkableTreeNode.data as LayerDatabase.LayerRecord?
                val checkBox = leafViewHolder.checkView
                checkBox.text = layerInfo?.label
                checkBox.isChecked = checkableTreeNode.isSelected
                layerInfo?.let { data ->
                    if (!bindLayerIcon(leafViewHolder.iconView, data)) { // default processing
                        val isBulk = data.bulkDownload
                        val isPurchased = isLayerPurchased(data)
                        // Bulk downloads hide their icon unless purchased: a bulk layer that is
                        // not purchased gets GONE, a non-bulk layer shows defaultLayer, and a
                        // purchased layer shows purchasableLayer whether or not it is bulk.
                        val showBulk = !isBulk || isPurchased
                        leafViewHolder.iconView.visibility = if (showBulk) View.VISIBLE else View.GONE
                        if (showBulk) leafViewHolder.iconView.setImageResource(if (isPurchased) DrawableIds.purchasableLayer else DrawableIds.defaultLayer)
                    }
                }

                val depth = checkableTreeNode.depth
                // Leaf indentation follows the same depth times indentPx rule as sub group
                // headers.
                if (depth > 0) {
                    val llp = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    llp.leftMargin = depth * indentPx
                }
            }
        }
    }

    /**
     * Returns the icon resource id for the given group id.
     *
     * @param groupId The group id for which the icon resource id is needed.
     * @return -1 if no icon should be added. If an icon should be added the
     * drawable res-id.
     */
    protected open fun iconResFor(groupId: Int): Int {
        // Only 202 maps to an icon; every other id returns -1, which bindItem treats as no icon.
        return when (groupId) {
            202 -> DrawableRes.groupInfoIcon
            else -> -1
        }
    }

    /**
     * Allow subclasses to bind a custom icon to the given layer info.
     *
     * @param imgView The view to bind something to.
     * @param layerInfo The matching info- part from the database.
     * @return `True` if the icon was bound; false to use the default processing.
     */
    protected open fun bindLayerIcon(imgView: ImageView, layerInfo: LayerDatabase.LayerRecord): Boolean {
        // Returning false here means every leaf uses the default icon handling in bindItem.
        return false
    }

    /**
     * Any view type other than 2 or 3 is inflated as a layer leaf, matching the else branch in
     * bindItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when (i) {
            3 -> {
                val v = inflater.inflate(ResourceIdBlockA.layerSubgroupItem, parent, false)
                SubGroupViewHolder(v)
            }
            2 -> {
                val v = inflater.inflate(ResourceIdBlockA.layerGroupItem, parent, false)
                HeaderViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(ResourceIdBlockA.layerListItem, parent, false)
                LayerViewHolder(v)
            }
        }
    }

    private class LayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The checkable label uses the platform text1 id, so the leaf layout must contain a
         * CheckedTextView with that id.
         */
        val checkView: CheckedTextView = itemView.findViewById(android.R.id.text1)
        val iconView: ImageView = itemView.findViewById(ResourceIds.layerIcon)
    }

    /**
     * Basic view holder for the group headers.
     *
     * @param itemView The base view.
     */
    abstract class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(ResourceIds.groupTitle)
        val iconView = itemView.findViewById<ImageView>(ResourceIds.groupIcon)
    }

    /**
     * Presentation of the group headers.
     *
     * @param itemView The base view.
     */
    private class HeaderViewHolder(itemView: View) : GroupViewHolder(itemView)

    /**
     * Viewholder for a sub-groups inside a header.
     *
     * @param itemView The base view.
     */
    private class SubGroupViewHolder(itemView: View) : GroupViewHolder(itemView)
}
