package pluginsearch

import android.content.Context
import android.location.Location
import app.search.SearchProvider
import app.search.SearchResult
import geo.BoundingBox

/**
 * The [SearchProvider] of the search plug-in ([PluginSearch]).
 */
class PluginProvider : SearchProvider {

    override fun isAvailable(): Boolean {
        return PluginSearch.isAvailable
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        return PluginSearch.getOrCreate(ctx).search(searchTerm)
    }
}
