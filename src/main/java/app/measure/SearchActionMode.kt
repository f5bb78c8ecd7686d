/*
 * Runs place search from a search box shown in the action mode over the map activity.
 * onCreateActionMode inflates the layout and wires listeners. Typing loads suggestions from the
 * search database. Submitting starts searchAsync, which searches off the main thread, then ends
 * the mode and shows the results or a toast. Tapping a waypoint, track or route suggestion opens
 * it on the map, and other suggestions are submitted as a query. actionJob, searchIdle and error
 * are shared between the submit listener and the search coroutine, and onDestroyActionMode
 * restores the toolbar.
 */
package app.measure

import android.content.Context
import android.database.MatrixCursor
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import app.bulkdownload.SearchManager
import app.bulkdownload.WaypointStore
import app.util.DeviceUtils
import app.util.ErrorLog
import app.util.LocationProvider2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActionMode(
    private val tileMapActivity: TileMapActivity
) : ActionMode.Callback {

    /**
     * The application context is used for the search database, system services, strings and
     * toasts, while view work uses the activity.
     */
    private val ctx: Context = tileMapActivity.applicationContext
    private val placeSearchDb = SearchManager.getOrCreate(ctx)

    private lateinit var viewFlipper: ViewFlipper

    private lateinit var searchTermView: TextView

    private lateinit var searchView: SearchView

    /**
     * Holds the most recent search coroutine, so that a new submit can cancel it.
     */
    private var actionJob: Job? = null
    /**
     * Set to false while a search coroutine runs, so a submit only cancels a job that has not
     * finished.
     */
    private var searchIdle = true
    /**
     * Written inside the background block and read on the main thread after withContext returns;
     * it is reset at the start of each search.
     */
    private var error: Throwable? = null

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return false
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val inflater = LayoutInflater.from(tileMapActivity)
        val contentView = inflater.inflate(R.layout.search_view, null, false)

        viewFlipper = contentView.findViewById(R.id.viewflip)
        searchTermView = contentView.findViewById(R.id.search_term)
        searchView = contentView.findViewById(R.id.search_box)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // A blank query returns false and leaves the previous suggestions adapter in
                // place.
                if (newText.isBlank()) {
                    return false
                }
                val curSugCursor = placeSearchDb.getSuggestions(ctx, newText)
                // The adapter is replaced only when there are matches, so an empty cursor keeps
                // the previous suggestions on screen.
                if (curSugCursor.count > 0) {
                    searchView.suggestionsAdapter = SearchManager.SuggestionAdapter(
                        tileMapActivity,
                        curSugCursor
                    )
                    return true
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                ErrorLog.logMessage("SearchActionMode#onQueryTextSubmit: $query")

                searchView.clearFocus()
                // Cancelling the earlier job means its coroutine stops at withContext's return and
                // does not display stale results over the new search.
                if (actionJob != null && !searchIdle) {
                    actionJob?.cancel()
                }
                searchAsync(query)

                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)

                return true
            }
        })

        // Tapping on a suggestion shows the selected item on the map and/or opens the feature sheet.
        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            override fun onSuggestionClick(position: Int): Boolean {
                // The adapter item is a MatrixCursor positioned at the tapped row, which carries
                // the term, sugType and itemId columns.
                val cursor = searchView.suggestionsAdapter.getItem(position) as MatrixCursor
                val term = cursor.getString(cursor.getColumnIndex("term"))
                val sugType = cursor.getInt(cursor.getColumnIndex("sugType"))

                // Types 2, 3 and 4 open a waypoint, a track or a route by itemId. Any other type
                // puts the term in the box with submit set to true, which runs onQueryTextSubmit
                // and a full search.
                when (sugType) {
                    2 -> {
                        val id = cursor.getLong(cursor.getColumnIndex("itemId"))
                        val waypoint = app.bulkdownload.WaypointStore.getOrCreate(ctx)
                            .getWaypoint(id)
                        // The mode is finished even when no waypoint exists for the id.
                        if (waypoint != null) {
                            tileMapActivity.onWaypointsSelected(listOf(waypoint))
                            tileMapActivity.interactionController?.showFeatureSheet(waypoint.id)
                        }
                        tileMapActivity.interactionController?.getSearchActionMode()?.finish()
                    }
                    3 -> {
                        val id = cursor.getLong(cursor.getColumnIndex("itemId"))
                        tileMapActivity.onTracksSelected(longArrayOf(id))
                        tileMapActivity.interactionController?.showTrackSheet(id)
                        tileMapActivity.interactionController?.getSearchActionMode()?.finish()
                    }
                    4 -> {
                        val id = cursor.getLong(cursor.getColumnIndex("itemId"))
                        tileMapActivity.showRoutesOnMap(longArrayOf(id), null)
                        tileMapActivity.interactionController?.getSearchActionMode()?.finish()
                    }
                    else -> {
                        searchView.setQuery(term, true)
                    }
                }

                return true
            }
        })

        // The inflated layout replaces the action mode's default title area.
        actionMode.customView = contentView

        searchView.requestFocus()

        tileMapActivity.isToolbarVisible()

        return true
    }

    /**
     * Runs however the mode ends, including the finish calls in the suggestion and search paths.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        tileMapActivity.setupToolbar()
        tileMapActivity.interactionController?.setSearchActionMode(null)
    }

    private fun searchAsync(term: String) {
        ErrorLog.logMessage("SearchActionMode#searchAsync: $term")

        // The location is read once and then used both to rank the search and to display the
        // result list.
        val currentLocation = LocationProvider2.getLastLocation(ctx)
        // The scope is not tied to the activity's lifecycle, which is why the coroutine checks
        // that the activity is alive before touching the UI.
        actionJob = CoroutineScope(Dispatchers.Main).launch {
            searchIdle = false
            error = null
            searchTermView.text = term.trim()
            viewFlipper.displayedChild = 1

            tileMapActivity.showProgress(ctx.getString(R.string.search_in_progress))

            val result =
                withContext(Dispatchers.Default) {
                    try {
                        // The search is limited to the map area that is currently visible.
                        val worldBoundingBox =
                            MapView.getVisibleBBox(tileMapActivity.getMapView())
                        placeSearchDb.search(
                            ctx,
                            term,
                            worldBoundingBox,
                            currentLocation
                        )
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                        error = e
                        // On a failure the result is null and error is set, and the error takes
                        // precedence in the checks below.
                        null
                    }
                }

            searchIdle = true

            // When the activity has been destroyed, the progress and result UI are skipped.
            if (!DeviceUtils.isActivityAlive(tileMapActivity))
                return@launch

            tileMapActivity.removeProgressFragment()
            // Finishing the mode calls onDestroyActionMode, which restores the toolbar before
            // results appear.
            tileMapActivity.interactionController?.getSearchActionMode()?.finish()

            val searchError = error
            if (searchError != null) {
                Toast.makeText(
                    ctx,
                    searchError.localizedMessage ?: searchError.toString(),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (!result.isNullOrEmpty()) {
                // Result is a list of groups, and each group has its own results. One group
                // holding one hit shows a single result. One group with three hits, or two groups,
                // shows the full list.
                if (result.size <= 1 && result[0].results.size <= 1) {
                    tileMapActivity.showSingleResult(listOf(result[0].results.first()))
                } else {
                    tileMapActivity.showSearchResults(term, currentLocation, result)
                }
            } else {
                // Reached when the search returns null or an empty list without an error, and the
                // term is placed into the message.
                Toast.makeText(
                    ctx,
                    ctx.getString(R.string.no_results_for_term, term),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
