package pluginsearch

import android.content.Context
import android.net.Uri
import app.search.SearchResult
import app.util.ErrorLog
import com.miberen.mapapp.LazyValue

/**
 * A search plug-in: another app that offers search suggestions and results through the content
 * provider [AUTHORITY] (paths "suggest" with column "term", "search" with columns "name", "lat",
 * "lon" and optionally "desc"; the query text is the parameter "q").
 */
class PluginSearch private constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    /** True if a plug-in app with the content provider is installed. */
    val isInstalled: Boolean =
        appContext.packageManager.resolveContentProvider(AUTHORITY, 0) != null

    /** The terms the plug-in suggests for [text]. */
    fun suggest(text: String): List<String> {
        val result = ArrayList<String>()
        if (!isInstalled) return result
        try {
            appContext.contentResolver.query(uri("suggest", text), arrayOf("term"), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    c.getString(0)?.let { result.add(it) }
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
        return result
    }

    /** The places the plug-in finds for [text]. */
    fun search(text: String): List<SearchResult> {
        val result = ArrayList<SearchResult>()
        if (!isInstalled) return result
        try {
            appContext.contentResolver.query(uri("search", text), null, null, null, null)?.use { c ->
                val nameIdx = c.getColumnIndex("name")
                val latIdx = c.getColumnIndex("lat")
                val lonIdx = c.getColumnIndex("lon")
                val descIdx = c.getColumnIndex("desc")
                if (nameIdx < 0 || latIdx < 0 || lonIdx < 0) return result
                while (c.moveToNext()) {
                    val desc = if (descIdx >= 0) c.getString(descIdx) else null
                    result.add(SearchResult("Plugin", c.getString(nameIdx), c.getDouble(latIdx), c.getDouble(lonIdx), desc))
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
        return result
    }

    private fun uri(path: String, text: String): Uri =
        Uri.parse("content://$AUTHORITY/$path").buildUpon().appendQueryParameter("q", text).build()

    companion object : LazyValue<PluginSearch, Context>(::PluginSearch) {
        const val AUTHORITY = "com.miberen.mapapp.searchplugin"

        /** True once the plug-in search was set up and a plug-in app is installed. */
        val isAvailable: Boolean
            get() = value?.isInstalled == true
    }
}
