/*
 * Builds a MeasurementStore from a Context, either through create or by calling the object as a
 * function.
 */
package app.bulkdownload

import android.content.Context

internal object MeasurementStoreFactory : ((Context) -> MeasurementStore) {

    fun create(context: Context): MeasurementStore {
        return MeasurementStore(context)
    }

    override operator fun invoke(context: Context): MeasurementStore {
        return create(context)
    }
}
