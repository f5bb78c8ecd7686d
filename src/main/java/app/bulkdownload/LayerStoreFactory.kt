/*
 * Builds a LayerDatabase from a Context, either through create or by calling the object itself as
 * a function.
 */
package app.bulkdownload

import android.content.Context

internal object LayerStoreFactory : ((Context) -> LayerDatabase) {

    fun create(context: Context): LayerDatabase {
        return LayerDatabase(context)
    }

    /**
     * Delegates to create, so each call through either path constructs a new LayerDatabase.
     */
    override operator fun invoke(context: Context): LayerDatabase {
        return create(context)
    }
}
