/*
 * Base ArrayAdapter whose entries are read as FolderItem and looked up by their id, with a click
 * listener that only subclasses can read. Ids come from the items themselves, so they are reported
 * as stable.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import app.util.LogUtil
import com.miberen.mapapp.ItemClickListener
import geo.FolderItem

/**
 * Base adapter for item-lists.
 */
open class ItemListAdapter : ArrayAdapter<Any> {

    protected var listener: ItemClickListener? = null
        private set

    constructor(ctx: Context) : super(ctx, -1)

    constructor(ctx: Context, items: ArrayList<Any>) : super(ctx, -1, items)

    constructor(ctx: Context, items: List<Any>, i: Int) : super(ctx, i, items)

    /**
     * Scans the items in order and returns null when the list is empty or no item has the id.
     */
    fun findItemById(id: Long): FolderItem? {
        for (idx in 0 until count) {
            val item = getItem(idx) as FolderItem?
            if (item != null && item.id == id) return item
        }
        return null
    }

    /**
     * Returns the index of the first item with the id, or -1 when none has it.
     */
    fun indexOfId(id: Long): Int {
        for (idx in 0 until count) {
            val item = getItem(idx) as FolderItem
            if (item.id == id) return idx
        }
        return -1
    }

    fun setItemClickListener(l: ItemClickListener) {
        listener = l
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Returns -1 for an empty list, a position past the end or a null item. An index exception is
     * logged and also yields -1.
     */
    override fun getItemId(position: Int): Long {
        var result: Long = -1
        try {
            if (count == 0) return result

            if (position < count) {
                val item: FolderItem? = getItem(position) as FolderItem?
                if (item != null) result = item.id
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtil.logExceptionWithTag(e)
        }
        return result
    }
}
