/*
 * Runs a search term against a list of search providers in parallel, merges their results without
 * duplicates, groups them into categories, sorts and labels them, and keeps a history of past
 * terms in a small SQLite table. The providers are built once in the init block, and the thread
 * pool size is read from that list, so it is fixed at construction. search() calls
 * runProviderSearch(), which hands one task per provider to a fresh executor, waits up to five
 * seconds and copies the shared result list. The results are then grouped, sorted and labelled,
 * and the last set is kept for later reads. getSuggestions() separately builds a cursor from the
 * history, other stores and an optional plugin, which SuggestionAdapter shows.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.provider.BaseColumns
import android.view.View
import android.widget.TextView
import androidx.cursoradapter.widget.SimpleCursorAdapter
import app.search.CoordinateParserSearch
import app.search.CoordinatePluginSearch
import app.search.GeoUriSearch
import app.search.GoogleGeocoderSearch
import app.search.MgrsSearch
import app.search.NominatimSearch
import app.search.PhotonSearch
import app.search.RelativeCoordinateSearch
import app.search.SearchProvider
import app.search.SearchResult
import app.util.ErrorLog
import app.util.FeatureChecker
import appres.CommonStrings
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.SearchCategory
import com.miberen.mapapp.CityDatabase
import com.miberen.mapapp.CitySearchProvider
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import R.CoordinateMatchCriteria
import R.CoordinateParser
import geo.BoundingBox
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import pluginsearch.PluginProvider
import pluginsearch.PluginSearch
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Singleton class managing the different search providers
 * and the search history.
 *
 * Runs tasks in a thread pool to query the providers.
 */
class SearchManager internal constructor(context: Context) {

    /**
     * Orders categories by ascending score, so the category whose closest result is nearest comes
     * first.
     */
    class CategoryComparator : Comparator<SearchCategory> {
        fun compareCategories(sr0: SearchCategory, sr1: SearchCategory): Int {
            return sr0.score.compareTo(sr1.score)
        }
        override fun compare(a: SearchCategory, b: SearchCategory) = compareCategories(a, b)
    }

    /**
     * Orders results by ascending distance; the distance must have been filled in first, as
     * sortResults does.
     */
    class DistanceComparator : Comparator<SearchResult> {
        fun compareDistance(sr0: SearchResult, sr1: SearchResult): Int {
            return sr0.distance.compareTo(sr1.distance)
        }
        override fun compare(a: SearchResult, b: SearchResult) = compareDistance(a, b)
    }

    /**
     * Ranks results against a search term, ignoring case: exact name matches first, then names
     * containing the term, then names starting with it, then plain alphabetical order.
     */
    class TermComparator(
        searchTerm: String
    ) : Comparator<SearchResult> {

        private val search: String = searchTerm.lowercase()

        /**
         * Only the sign of the result matters to the sort. For the term "berg", "Berg" beats
         * "Heidelberg" at the exact-match step. "Bergen" beats "Heidelberg" at the prefix step,
         * because both names contain the term.
         */
        fun compareTerms(isr0: SearchResult, isr1: SearchResult): Int {
            val t1 = isr0.name.lowercase()
            val t2 = isr1.name.lowercase()

            val result1 = search.compareTo(t1)
            val result2 = search.compareTo(t2)

            // True when exactly one of the two names equals the term; if both or neither do, the
            // next step decides.
            if ((result1 == 0) != (result2 == 0)) {
                return if (result1 == 0) Int.MIN_VALUE + 1 else Int.MAX_VALUE
            }

            if (t1.contains(search) != t2.contains(search)) {
                return if (t1.contains(search)) Int.MIN_VALUE + 2 else Int.MAX_VALUE - 1
            }

            // Only reached when both names contain the term or neither does, and a name that does
            // not contain the term cannot start with it. So this step in effect separates prefix
            // matches from inner matches.
            if (t1.startsWith(search) != t2.startsWith(search)) {
                return if (t1.startsWith(search)) Int.MIN_VALUE + 3 else Int.MAX_VALUE - 2
            }

            return t1.compareTo(t2)
        }

        override fun compare(a: SearchResult, b: SearchResult) = compareTerms(a, b)
    }

    /**
     * Holds one finished search: the term, the optional location and the categories. It also keeps
     * a flat list of every result across all categories.
     */
    class SearchResults(
        query: String,
        location: Location?,
        results: ArrayList<SearchCategory>
    ) :ResultsBase(query, location, results) {
        /**
         * All results of every category, in category order, filled once by init.
         */
        private val allResults = ArrayList<SearchResult>()
        /**
         * Sum of the result counts of all categories. For example, categories with 3 and 2 results
         * give 5.
         */
        private val totalCount: Int

        init {
            var count = 0
            results.forEach { itCat ->
                allResults.addAll(itCat.results)
                count += itCat.results.size
            }
            totalCount = count
        }
    }

    abstract class ResultsBase(
        private val query: String,
        private val location: Location?,
        val results: ArrayList<SearchCategory>
    )

    /**
     * Opens search.db, which holds only the "searches" history table of terms and the times they
     * were last searched.
     */
    private class SearchDbHelper(
        ctx: Context
    ) : SQLiteOpenHelper(ctx, DB_FILE, null, DB_VERSION) {

        companion object {
            private const val DB_FILE = "search.db"
            private const val DB_VERSION = 1
        }

        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE IF NOT EXISTS searches (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "term TEXT NOT NULL" +
                    ");")
        }

        /**
         * Left empty, so a version change would keep the existing table as it is.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private val appContext = context.applicationContext

    /**
     * Providers queried with the search term alone, in every search.
     */
    private val providers = ArrayList<SearchProvider>()
    /**
     * Providers queried only when search() is given a location.
     */
    private val locationProviders = ArrayList<SearchProvider>()

    private var lastResults: SearchResults? = null
        get() {
            return field
        }

    /**
     * Opened once, when the manager is built, and used by the history, suggestion and save-term
     * code.
     */
    private val database = SearchDbHelper(appContext).writableDatabase

    private var cachedSearchResults: SearchResults? = null

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Fills the provider lists. maxPoolSize is declared below this block and Kotlin runs
     * initializers in declaration order, so the pool size sees the full list.
     */
    init {
        // If the city provider cannot be built, the error is logged and it is left out, while the
        // other providers are still added.
        try {
            providers.add(CitySearchProvider(appContext))
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
        providers.add(CoordinateParserSearch())
        providers.add(GeoUriSearch())
        providers.add(MgrsSearch())
        // Adds one provider for each coordinate-parser plugin the registry finds that is enabled.
        // Any failure while looking them up is logged and skips all of them.
        try {
            val plugins = MapSettings.getSpecifics(appContext)
                .getPluginRegistry(appContext)
                .findPlugins(CoordinateMatchCriteria())
            if (!plugins.isEmpty()) {
                for (p in plugins) {
                    if (p is CoordinateParser && p.isEnabled) {
                        providers.add(CoordinatePluginSearch(p))
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }

        providers.add(PhotonSearch())
        providers.add(NominatimSearch())
        providers.add(GoogleGeocoderSearch())
        providers.add(BaseChartView())
        providers.add(AxisMarker())
        providers.add(RouteSearch())

        // The plugin provider is added only when the boolean resource is set.
        if (appContext.resources.getBoolean(BoolRes.pluginSearchEnabled)) {
            providers.add(PluginProvider())
        }

        locationProviders.add(RelativeCoordinateSearch())
    }

    /**
     * One thread per provider. The init block always adds several providers, so this is never
     * zero.
     */
    private val maxPoolSize = providers.size
    private val corePoolSize = maxPoolSize

    companion object : LazyValue<SearchManager, Context>(
        {
            SearchManager(it)
        }) {
        const val POOL_SIZE = 8

        // Matches any single character from this punctuation set. hasSpecialChars uses find(), so
        // one such character anywhere in the text is enough.
        private val specialCharPattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")

        // Column set for a history cursor.
        private val COLUMNS = arrayOf(
            BaseColumns._ID,
            "term",
            "time"
        )

        // Resetting the lazy instance also resets the city database, which the city provider and
        // the suggestions use.
        override fun reset() {
            super.reset()
            CityDatabase.reset()
        }
    }

    val cachedResults: SearchResults?
        get() = this.cachedSearchResults

    val results: SearchResults?
        get() = lastResults

    /**
     * Number of stored history terms, or -1 if the count query fails.
     */
    val historyCount: Int
        get() {
            return try {
                database.compileStatement("SELECT COUNT(" + BaseColumns._ID + ") FROM searches").use { stmt ->
                    stmt.simpleQueryForLong().toInt()
                }
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                -1
            }
        }

    /**
     * Removes every history row. The table itself is kept.
     */
    fun clearHistory() {
        database.execSQL("delete from searches")
    }

    /**
     * True only if the resource flag is set, the feature checker allows it and the plugin search
     * reports it is available.
     */
    fun isSuggestionsEnabled(ctx: Context): Boolean {
        return ctx.resources.getBoolean(BoolRes.pluginSearchEnabled)
                && FeatureChecker.isEnabled(ctx)
                && PluginSearch.isAvailable
    }

    /**
     * Class holding a unique term and its type.
     */
    private data class SearchSuggestion
        (
        val term: String,
        val type: Int,
        val itemId: Long = -1
    )

    /**
     * Comparator for SearchSuggestions
     */
    private class SuggestionComparator : Comparator<SearchSuggestion> {
        // Sorts by term alone, case-sensitive. The order among equal terms comes from HashSet
        // iteration and is not fixed.
        fun compareSuggestions(lhs: SearchSuggestion, rhs: SearchSuggestion): Int {
            return lhs.term.compareTo(rhs.term)
        }

        override fun compare(a: SearchSuggestion, b: SearchSuggestion) = compareSuggestions(a, b)
    }

    /**
     * To display suggested search results and relate (basic) information
     * to data providers.
     */
    class SuggestionAdapter(ctx: Context, c: Cursor) :
        SimpleCursorAdapter(
            ctx,
            ResourceIdBlockA.suggestionItem,
            c,
            arrayOf("term", "sugType"),
            intArrayOf(android.R.id.text1, android.R.id.text2),
            0) {

        init {
            setViewBinder(SuggestionViewBinder())
        }

        class SuggestionViewBinder : SimpleCursorAdapter.ViewBinder {
            /**
             * Returning true tells SimpleCursorAdapter the view has been bound. Returning false
             * leaves any other column to the adapter's default binding.
             */
            override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
                if (columnIndex == cursor.getColumnIndex("term")) {
                    (view as TextView).text = cursor.getString(columnIndex)
                    return true
                } else if (columnIndex == cursor.getColumnIndex("sugType")) {
                    // Type codes as set by getSuggestions: 0 history, 1 city, 2 waypoint, 3 track,
                    // 4 route, 11 plugin. Code 1 and any unknown code map to null, so that label
                    // is hidden.
                    val sugType = cursor.getInt(columnIndex)
                    val ctx = view.context
                    val text = when (sugType) {
                        0 -> ctx.getString(CommonStrings.searchHistory)
                        1 -> null
                        2 -> ctx.getString(CommonStrings.waypoint)
                        3 -> ctx.getString(CommonStrings.track)
                        4 -> ctx.getString(CommonStrings.route)
                        10 -> ctx.getString(ResourceIdBlockE.suggestionType10)
                        11 -> ctx.getString(ResourceIdBlockE.pluginSuggestion)
                        else -> null
                    }
                    if (text != null && !text.isBlank()) {
                        val textView = view as TextView
                        textView.text = text
                        textView.visibility = View.VISIBLE
                    } else {
                        // Hidden rather than cleared, so city rows show only their term.
                        view.visibility = View.GONE
                    }
                    return true
                }
                return false
            }
        }
    }

    /**
     * To create suggestions when entering a search term in the SearchView.
     *
     * @param ctx the context.
     * @param text the text entered already.
     * @return the cursor with the search suggestions.
     */
    fun getSuggestions(ctx: Context, text: String): Cursor {
        // A set, so identical suggestions found by more than one query are kept once.
        val suggestions = HashSet<SearchSuggestion>()
        // Blank input, or input with any listed special character, skips every query and gives an
        // empty cursor that still has the four columns.
        if (!text.isBlank() && !hasSpecialChars(text)) {
            // History, tracks and cities match by prefix; waypoints and routes match anywhere in
            // the name, and routes also in desc. An exception in any query stops the remaining
            // sources but keeps what was already collected.
            try {
                // 1. terms saved to database
                database.query(
                    "searches",
                    arrayOf("term"),
                    "term LIKE ?",
                    arrayOf("$text%"), null, null, null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val term = cursor.getString(cursor.getColumnIndexOrThrow("term"))
                        suggestions.add(SearchSuggestion(term, 0))
                    }
                }

                // 2. waypoints from waypoint store...
                WaypointStore.getOrCreate(ctx).database?.query(
                    "waypoints",
                    arrayOf("name", BaseColumns._ID),
                    "name LIKE ?",
                    arrayOf("%$text%"), null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val term = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        val itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))
                        suggestions.add(SearchSuggestion(term, 2, itemId))
                    }
                }

                // 3. tracks from track (db) store...
                TrackRepository.getOrCreate(ctx).database?.query(
                    "tracks",
                    arrayOf("name", BaseColumns._ID),
                    "name LIKE ?",
                    arrayOf("$text%"), null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val term = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        val itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))
                        suggestions.add(SearchSuggestion(term, 3, itemId))
                    }
                }

                // 4. routes from routes (db) store...
                RouteDatabase.getOrCreate(ctx).database?.query(
                    "routes",
                    arrayOf("name", BaseColumns._ID),
                    "name LIKE ? OR desc LIKE ?",
                    arrayOf("%$text%", "%$text%"), null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val term = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        val itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))
                        suggestions.add(SearchSuggestion(term, 4, itemId))
                    }
                }

                // 9. add towns from cities (db) store (max. 25 results)
                CityDatabase.getOrCreate(ctx).database.query(
                    "cities",
                    arrayOf("label"),
                    "label LIKE ?",
                    arrayOf("$text%"), null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext() && suggestions.size < 25){
                        // The cap of 25 counts every suggestion collected so far, not just cities.
                        // If the earlier sources already gave 25 or more, no city is added.
                        suggestions.add(SearchSuggestion(
                            cursor.getString(cursor.getColumnIndexOrThrow("label")),
                            1
                        ))
                    }
                }

                // Add search terms from plugin.
                if (isSuggestionsEnabled(ctx)) {
                    if (PluginSearch.isAvailable) {
                        val pluginSearch = PluginSearch.getOrCreate(ctx)
                        pluginSearch.suggest(text).forEach { itS ->
                            suggestions.add(SearchSuggestion(itS, 11))
                        }
                    }
                }
            }
            catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
            }
        }
        // The _id column holds the position after sorting (0, 1, 2, ...), since
        // SimpleCursorAdapter needs an _id column. The stored item id goes in itemId, and is -1
        // for history, cities and plugin terms.
        val cols = arrayOf("_id", "term", "sugType", "itemId")
        val c = MatrixCursor(cols)
        for ((idx, item) in suggestions.sortedWith(SuggestionComparator()).withIndex()) {
            val row = c.newRow()
            row.add("_id", idx)
            row.add("term", item.term)
            row.add("sugType", item.type)
            row.add("itemId", item.itemId)
        }
        return c
    }

    /**
     * Runs the search on all providers.
     *
     * @param ctx The context.
     * @param searchTerm The user's searchterm.
     * @param mapViewBounds The [BoundingBox] fo the current map view.
     * @param location The [Location] used for queries to get a sorted result set.
     * @return the results grouped into [SearchCategory]
     */
    fun search(ctx: Context,
               searchTerm: String,
               mapViewBounds: BoundingBox,
               location: Location?): ArrayList<SearchCategory> {
        val results = ArrayList<SearchCategory>()
        // Distances are filled in here only when a location is given.
        val isrList = runProviderSearch(ctx, searchTerm, mapViewBounds, location, false)
        if (isrList != null && !isrList.isEmpty()) {
            val map = HashMap<String, SearchCategory>()
            var i = 1
            for (isr in isrList) {
                // Positions start at 1 and follow the order in which provider tasks added their
                // results, which depends on thread timing.
                isr.position = i++
                val category = isr.category
                // The score of a category is the smallest distance among its results. Without a
                // location, that is whatever distance the provider itself set.
                if (map.containsKey(category)) {
                    val sc = map[category] as SearchCategory
                    sc.results.add(isr)
                    // a better score is a smaller one
                    sc.score = minOf(sc.score, isr.distance)
                } else {
                    val sc = SearchCategory(category)
                    sc.results.add(isr)
                    // a better score is a smaller one
                    sc.score = isr.distance
                    map[category] = sc
                }
            }

            // Without a location, categories stay in HashMap key order, because sortByCategory
            // below runs only when a location exists.
            for (key in map.keys) {
                val sc = map[key]
                if (sc != null) {
                    sortResults(sc.results, location, searchTerm)
                    results.add(sc)
                }
            }

            if (!results.isEmpty() && location != null) {
                sortByCategory(results)
            }
            // Labels are assigned after all sorting, so they match the order the results are shown
            // in.
            assignLabels(results)
        }
        // Stored even when nothing was found, so results then returns an empty set rather than the
        // previous search.
        lastResults = SearchResults(searchTerm, location, results)
        return results
    }

    /**
     * Core and maximum size are both the provider count and the queue has no bound, so each task
     * up to that count gets its own thread. A further task, such as a location provider, waits in
     * the queue until a thread is free. Idle threads are kept for 5000 seconds.
     */
    private fun createExecutor() = ThreadPoolExecutor(corePoolSize, maxPoolSize,
        5000, TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>()).apply {
        threadFactory = LowPriorityThreadFactory()
    }

    /**
     * Wraps after 26 results, so index 26 gets 'a' again.
     */
    private fun letterFor(index: Int) = ALPHABET[index % ALPHABET.size]

    private val ALPHABET = arrayOf('a','b','c','d','e','f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z')

    /**
     * With several categories the label is category number plus letter, e.g. category index 1 and
     * result index 2 give "2c". With one category it is just the number, e.g. result index 2 gives
     * "3".
     */
    private fun formatLabel(resultCategoryIndex: Int, resultIndex: Int, resultCategoriesSize: Int) =
        if (resultCategoriesSize > 1) "${resultCategoryIndex + 1}${letterFor(resultIndex)}" else "${resultIndex + 1}"

    /**
     * Runs the search by name (query) and, if a location is given, by location.
     * Handles the process of getting the search results from each search provider.
     */
    private fun runProviderSearch(ctx: Context,
                                  searchTerm: String,
                                  mapViewBounds: BoundingBox,
                                  location: Location?,
                                  orderByDistanceOrName: Boolean): ArrayList<SearchResult>? {

        // When the feature check is enabled, every provider runs even if it reports it is not
        // available.
        val featureCheckEnabled = FeatureChecker.isEnabled(ctx)
        // A new executor for every search. It is shut down below, so it cannot be reused.
        val executor = createExecutor()

        val results = ArrayList<SearchResult>()

        var addedTask = false

        for (provider in providers) {
            if (!featureCheckEnabled && !provider.isAvailable) continue
            executor.submit { queryProviderInto(provider, ctx, searchTerm, mapViewBounds, results) }
            addedTask = true
        }

        // Only if we have a location do we add those providers based on the current location
        if (location != null) {
            for (provider in locationProviders) {
                if (!featureCheckEnabled && !provider.isAvailable) continue
                executor.submit { queryLocationProviderInto(provider, ctx, searchTerm, mapViewBounds, location, results) }
                addedTask = true
            }
        }

        // Null here means no provider was eligible, which differs from an empty list for providers
        // that found nothing.
        if (!addedTask) return null

        try {
            // shutdown() accepts no new tasks but lets queued ones run. awaitTermination then
            // blocks for at most five seconds, and its result is not checked.
            executor.shutdown() // shutdown the executor
            // and return after the predefined max timeout.
            executor.awaitTermination(5000, TimeUnit.MILLISECONDS)

            // The copy is taken under the same lock the tasks use. Results added by tasks that
            // finish after the wait are not in the returned list.
            val resultsCopy = ArrayList<SearchResult>().apply {
                synchronized(results) { addAll(results) }
            }

            if (orderByDistanceOrName) {
                sortResults(resultsCopy, location, searchTerm)
            } else if (location != null) {
                // calc the distance to the location
                for (r in resultsCopy) {
                    r.distance = r.location.distanceTo(location)
                }
            }

            // Only searches that found something are saved to the history.
            if (!resultsCopy.isEmpty()) {
                saveSearchTerm(searchTerm.trim())
            }
            return resultsCopy
        } catch (e: InterruptedException) {
            ErrorLog.logExceptionWithTag(e)
            return null
        }
    }

    /**
     * Queries the given [SearchProvider] to find any SearchResults (thread safe)
     */
    private fun queryProviderInto(provider: SearchProvider, context: Context, searchTerm: String, bounds: BoundingBox, into: ArrayList<SearchResult>) {
        // Runs on a pool thread. Null or empty output adds nothing.
        val x = provider.search(context, searchTerm, bounds)
        if (x == null || x.isEmpty()) {
            return
        }

        // Holds the lock for the whole batch, so results that equal ones already collected are
        // dropped and each batch is added as one block.
        synchronized(into) {
            for (itX in x) {
                if (!into.contains(itX)) {
                    into.add(itX)
                }
            }
        }
    }

    /**
     * Queries the given [SearchProvider] to find any SearchResults (thread safe)
     */
    private fun queryLocationProviderInto(provider: SearchProvider, context: Context, searchTerm: String, bounds: BoundingBox, location: Location, into: ArrayList<SearchResult>) {
        val x = provider.searchByLocation(context, searchTerm, bounds, location)
        if (x == null || x.size <= 0) {
            return
        }

        // Takes the lock once for each result, so batches from different tasks can interleave
        // here.
        for (itX in x) {
            synchronized(into) {
                if (!into.contains(itX)) {
                    into.add(itX)
                }
            }
        }
    }

    /**
     * Saves the users query to the database, so it can be
     * queried later for suggestions to the user.
     */
    private fun saveSearchTerm(term: String) {
        val cv = ContentValues()
        // Matches ignoring case. An existing term, e.g. "Berlin" stored and "berlin" searched,
        // only gets a new time and keeps its stored spelling.
        val found = database.rawQuery("SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;", arrayOf(term)).use { c ->
            if (c.moveToFirst()) {
                val idx = c.getColumnIndexOrThrow(BaseColumns._ID)
                val id = c.getLong(idx)
                cv.put("time", System.currentTimeMillis())
                database.update("searches", cv, "_id=?", arrayOf(id.toString()))
                ErrorLog.logWithTag("Search term $term already present, db entry updated...")
                true
            } else {
                false
            }
        }

        // Only a term not yet in the history is inserted, with its current time.
        if (!found) {
            cv.put("time", System.currentTimeMillis())
            cv.put("term", term)
            database.insert("searches", "term", cv)
        }
    }

    /**
     * Sorts the given list by score.
     */
    private fun sortByCategory(list: ArrayList<SearchCategory>) {
        list.sortWith(CategoryComparator())
    }

    /**
     * Sorts the given list by either distance (to the current location) or
     * name.
     */
    private fun sortResults(list: ArrayList<SearchResult>?, location: Location?, searchTerm: String) {
        // A null list is left alone.
        if (list == null) {
            return
        }

        // Fills in distances before sorting, since DistanceComparator reads them. Without a
        // location, results are ranked by how well their names match the term.
        if (location != null) {
            // calc the distance to the location
            for (r in list) {
                r.distance = r.location.distanceTo(location)
            }

            list.sortWith(DistanceComparator())
        } else {
            list.sortWith(TermComparator(searchTerm))
        }
    }

    /**
     * Goes through all [SearchResult]s and assigns a label
     * to them (like 1a, 1b, 1c, 2a, 2b, ... or 1, 2, 3, 4, ...)
     */
    private fun assignLabels(list: ArrayList<SearchCategory>) {
        // The category count decides between the "1a" and the "1" label style for every result.
        val catSize = list.size
        for ((catIdx, cat) in list.withIndex()) {
            for ((resultIdx, r) in cat.results.withIndex()) {
                r.label = formatLabel(catIdx, resultIdx, catSize)
            }
        }
    }

    /**
     * @return `true` if special chars are present
     */
    private fun hasSpecialChars(s: String): Boolean {
        return specialCharPattern.matcher(s).find()
    }

    /**
     * Thread factory creating non-daemon threads with the minimum priority.
     */
    class LowPriorityThreadFactory internal constructor() : ThreadFactory {
        /**
         * Read once, when the factory is created.
         */
        private var securityManager: SecurityManager? = System.getSecurityManager()

        private val threadCounter = AtomicInteger(1)

        /**
         * New threads join the security manager's group if there is one; otherwise they join the
         * group of the thread that creates the factory.
         */
        private val group: ThreadGroup = if (securityManager != null) securityManager!!.threadGroup
                else Thread.currentThread().threadGroup

        override fun newThread(r: Runnable): Thread {
            // Threads are named "1", "2", ... in creation order. A stack size of 0 leaves the
            // stack size to the default.
            return Thread(group, r, "" + threadCounter.getAndIncrement(), 0).apply {
                // A new thread takes its daemon flag from the thread creating it, so the flag is
                // cleared to make sure these threads are never daemons.
                if (isDaemon) {
                    isDaemon = false
                }
                priority = Thread.MIN_PRIORITY
            }
        }

    }
}
