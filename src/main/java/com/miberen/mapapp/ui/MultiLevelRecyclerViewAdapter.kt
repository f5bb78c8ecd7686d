/*
 * Shows a tree of groups as a flat RecyclerView list and handles clicks on its rows. getFlatItems
 * builds and caches the flat list, rebuilding it only while dirty is true, and every count and
 * bind reads from it. Clicks on view type 1 deselect all selected rows and toggle the clicked one;
 * clicks on types 2 and 3 toggle a group's expansion.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

abstract class MultiLevelRecyclerViewAdapter(
        protected val inflater: LayoutInflater,
        multiLevelListModel: GroupTree) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var itemClickListener: GroupItem.OnNodeToggleListener? = null
    var groupClickListener: GroupItem.OnGroupBindListener? = null
    val rootItems = multiLevelListModel.groups
    private val flatItems = ArrayList<TreeNode>()

    init {
        multiLevelListModel.setAdapter(this)
    }

    var dirty = true

    /**
     * Depth-first walk: a group comes before its children, and children of collapsed groups are
     * skipped. A root node that is not a GroupItem adds nothing.
     */
    private fun flatten(item: TreeNode) {
        if (item is GroupItem) {
            flatItems.add(item)
            if (item.isExpanded) {
                for (child in item.children) {
                    if (child !is GroupItem) {
                        flatItems.add(child)
                    } else {
                        flatten(child)
                    }
                }
            }
        }
    }

    /**
     * A null list falls back to the cached flat list; the result is a new list holding only
     * selected nodes.
     */
    private fun filterVisible(children: List<TreeNode>?): List<TreeNode> {
        return (children ?: getFlatItems()).filterTo(ArrayList<TreeNode>()) {
            it.isSelected
        }
    }

    private fun countItems(): Int {
        return getFlatItems().size
    }

    /**
     * Clears dirty after rebuilding, so later calls reuse the list until something sets dirty to
     * true again.
     */
    protected fun getFlatItems(): List<TreeNode> {
        if (dirty) {
            synchronized(flatItems) {
                flatItems.clear()
                for (w in rootItems)
                    flatten(w)
            }
            dirty = false
        }
        return flatItems
    }

    override fun getItemCount(): Int {
        return countItems()
    }

    /**
     * Only deselects nodes; it does not change whether any group is expanded.
     */
    fun collapseAll(children: List<TreeNode>?) {
        for (item in filterVisible(children)) {
            item.isSelected = false
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val children: List<TreeNode> = getFlatItems()

        bindItem(holder, children, position)

        when (holder.itemViewType) {
            1 -> {
                if (null != itemClickListener) {
                    holder.itemView.setOnClickListener {
                        val item = children[position] as TreeNode

                        // The listener captured this list at bind time, so position indexes the
                        // same snapshot that was bound.
                        collapseAll(children)
                        item.toggleSelected()

                        notifyDataSetChanged()

                        itemClickListener?.onToggle(item)
                    }
                }
            }

            2, 3 -> {
                holder.itemView.setOnClickListener {
                    @Suppress("UNCHECKED_CAST")
                    val group = children[position] as GroupItem
                    group.toggleExpanded()
                    groupClickListener?.onBind(holder, group)

                    notifyDataSetChanged()
                }
            }

            else -> {}
        }

    }

    abstract fun bindItem(holder: RecyclerView.ViewHolder, children: List<TreeNode>, position: Int)
}
