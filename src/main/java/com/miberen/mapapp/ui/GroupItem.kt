package com.miberen.mapapp.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Representing a group item (tree)
 *
 * @param label The label/title of the group
 * @param spanCount Returned as the view type of this item
 */
class GroupItem(val label: String, id: Int = -1, spanCount: Int = 2) : TreeNode(null, id.toLong()) {

    override val viewType = spanCount

    val children = ArrayList<TreeNode>()

    fun addChild(child: TreeNode) {
        children.add(child)
        child.parent = this
    }

    fun addChildren(children: List<TreeNode>) {
        children.forEach { addChild(it) }
    }

    private var adapter: MultiLevelRecyclerViewAdapter? = null
    fun setAdapter(adapter: MultiLevelRecyclerViewAdapter?) {
        this.adapter = adapter
    }

    private var expanded: Boolean = true

    val isExpanded: Boolean
        get() = expanded

    /**
     * Set if this group should be expanded (or not)
     */
    fun setExpanded(l: Boolean) {
        if (l == expanded) return

        adapter?.dirty = true
        expanded = l
    }

    /**
     * Toggle expanded status.
     */
    @Suppress("unused")
    fun toggleExpanded() {
        setExpanded(!isExpanded)
    }

    override fun toString(): String {
        return label
    }

    /**
     * Listener method on binding this as a tree node item.
     */
    interface OnGroupBindListener {
        fun onBind(holder: RecyclerView.ViewHolder, group: GroupItem)
    }

    /**
     * Listener method for toggling node details.
     */
    interface OnNodeToggleListener {
        fun onToggle(node: TreeNode)
    }
}
