/*
 * Function object that builds a new SearchManager from a given Context.
 */
package app.bulkdownload

import android.content.Context

internal object CacheCtorRef : (Context) -> SearchManager {
    override fun invoke(context: Context): SearchManager {
        return SearchManager(context)
    }
}
