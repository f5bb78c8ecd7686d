package com.miberen.mapapp.ui

/**
 * An item of a tree.
 *
 * @param data The data item.
 * @param id The item id.
 */
open class TreeNode(val data: Any? = null, val id: Long = -1L) {

    var parent: GroupItem? = null
    open val viewType = 1

    private var visible = true
    var isSelected = false

    /**
     * Get the depth of this tree-node.
     */
    val depth: Int
        get() {
            var result = 0
            var current = parent
            while (current != null) {
                current = current.parent
                result++
            }
            return result
        }

    @Suppress("unused")
    fun toggleSelected() {
        isSelected = !isSelected
    }

    override fun toString(): String {
        return "$data ($depth)"
    }
}
