package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.LayerDatabase

/**
 * Tells the registered listeners that the stored layers changed (e.g. a layer was added).
 */
object LayerChangeNotifier {

    /** A change of the stored layers: [record] was added. */
    class Change private constructor(val context: Context, val record: LayerDatabase.LayerRecord) {
        companion object {
            fun layerAdded(ctx: Context, record: LayerDatabase.LayerRecord) = Change(ctx.applicationContext, record)
        }
    }

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(Change) -> Unit>()

    fun addListener(l: (Change) -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: (Change) -> Unit) {
        listeners.remove(l)
    }

    fun notifyChange(change: Change) {
        listeners.forEach { it(change) }
    }
}
