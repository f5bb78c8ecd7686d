package com.miberen.mapapp

import android.content.Context

/**
 * Access to the stored shapes as a tree of folders (collections) and shapes.
 */
interface ShapeDatabaseAccess {

    /** The shapes and collections in the collection [parentId] (-1: the top level). */
    fun listChildrenOf(parentId: Long): List<TimedTrackPoint>

    /** Moves the items [itemIDs] into the collection [newParentId]. */
    fun moveItemsToParent(itemIDs: LongArray, newParentId: Long)

    /** Creates a collection named [name]; returns its id, -1 on failure. */
    fun createCollection(ctx: Context, name: String): Long
}
