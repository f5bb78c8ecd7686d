/*
 * Reads one measurement by id on the IO dispatcher and returns getMeasurement's result.
 */
package app.measure

import app.bulkdownload.MeasurementStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MeasurementStore.loadItemById(id: Long) = withContext(Dispatchers.IO) {
    getMeasurement(id)
}
