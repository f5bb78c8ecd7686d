/*
 * Hands one adapter to every group in a forest of GroupItem roots, walking nested groups
 * depth-first so each can mark the adapter dirty when it expands or collapses.
 */
package com.miberen.mapapp.ui

/**
 * Represents a tree.
 */
class GroupTree(val groups: List<GroupItem>) {
    private fun attachAdapter(adapter: MultiLevelRecyclerViewAdapter, group: GroupItem) {
        group.children.forEach { child ->
            if (child is GroupItem) {
                child.setAdapter(adapter)
                attachAdapter(adapter, child)
            }
        }
    }

    fun setAdapter(adapter: MultiLevelRecyclerViewAdapter) {
        groups.forEach { rootTarget ->
            rootTarget.setAdapter(adapter)
            attachAdapter(adapter, rootTarget)
        }
    }
}
