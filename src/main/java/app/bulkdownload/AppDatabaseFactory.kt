/*
 * Builds a RouteRepository from a Context, either through create or by calling the object as a
 * function.
 */
package app.bulkdownload

import android.content.Context

internal object AppDatabaseFactory : ((Context) -> RouteRepository) {

    fun create(context: Context): RouteRepository {
        return RouteRepository(context)
    }

    override operator fun invoke(context: Context): RouteRepository {
        return create(context)
    }
}
