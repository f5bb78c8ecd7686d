/*
 * Holds the bottom-sheet state for a selected map item as Compose state values: selectFeature
 * fills them, and showRoute and toggleFavorite update them. Work runs on a Main-dispatcher scope
 * that switches to IO for ShapeStore reads and writes, then sets the results back on Main.
 * showRoute and toggleFavorite do nothing until selectFeature has set selectedPlace. The view
 * model registers with TrackRepository when created and, in onCleared, unregisters, cancels its
 * scope and calls clearSelection on the held MapStateHolder.
 */
package app.bottomsheet

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import app.bulkdownload.ShapeStore
import app.overlay.MapItem
import app.overlay.MapStateHolder
import app.render.GeometryCollection
import app.bulkdownload.TrackRepository
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.LocationProvider2
import app.util.UnitFormatter
import com.miberen.mapapp.TimedTrackPoint
import kotlin.collections.firstOrNull as o0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeatureViewModel(
    app: Application
) : AndroidViewModel(app),
    com.miberen.mapapp.RouteChangeListener {

    val title = mutableStateOf("")
    val subtitle = mutableStateOf<String?>(null)
    val distanceText = mutableStateOf<String?>(null)
    val featureInfo = mutableStateOf<MapItem?>(null)
    val favorite = mutableStateOf(false)
    val selectedPlace = mutableStateOf<TimedTrackPoint?>(null)

    private val cacheDb = ShapeStore.getOrCreate(app.applicationContext)

    /**
     * Used only in onCleared to call clearSelection; it stays null until setJob is called.
     */
    private var pendingJob: MapStateHolder? = null

    fun setJob(job: MapStateHolder) {
        pendingJob = job
    }

    /**
     * Pairs the loaded GeometryCollection with the featureInfo id read when showRoute was called,
     * or -1 when there was none.
     */
    val routeState = mutableStateOf<Pair<GeometryCollection, Long>?>(null)

    /**
     * This scope is not viewModelScope, so it must be cancelled by hand in onCleared.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val routeCalculator = DistanceCalculator()

    init {
        TrackRepository.getOrCreate(getApplication<Application>().applicationContext).addListener(this)
    }

    fun showRoute(ctx: Context) {
        // The id is read before launching, so a later selectFeature cannot change which id the
        // loaded route is paired with.
        val routeTrackId = featureInfo.value?.id ?: -1L
        val place = selectedPlace.value ?: return

        scope.launch {
            withContext(Dispatchers.IO) {
                // A null result leaves routeState unchanged.
                cacheDb.loadFeatureCollection(ctx, place.id)
            }?.let { fc ->
                routeState.value = fc to routeTrackId
            }
        }
    }

    fun toggleFavorite() {
        selectedPlace.value?.also { place ->
            scope.launch {
                // The flag is flipped in memory before the IO write; if updatePinnedState throws,
                // favorite keeps its old value while place keeps the flipped flag.
                place.hasChildren = !place.hasChildren
                withContext(Dispatchers.IO) {
                    cacheDb.updatePinnedState(place)
                }
                favorite.value = place.hasChildren
            }
        }
    }

    /**
     * Shows [featureInfo] and loads the matching place together with its distance
     * to the last known location.
     */
    fun selectFeature(ctx: Context, featureInfo: MapItem) {
        title.value = featureInfo.getSubtitle(ctx)
        subtitle.value = featureInfo.getLabel(ctx)
        this.featureInfo.value = featureInfo

        // A timestamp of -1 skips the lookup, so selectedPlace, favorite and distanceText keep
        // their earlier values.
        featureInfo.timestamp.takeIf { it != -1L }?.let {
            scope.launch {
                withContext(Dispatchers.IO) {
                    // Only the first match is used; an empty result leaves the earlier selection
                    // in place.
                    cacheDb.getShapesByIds(longArrayOf(it)).o0()
                }?.also { place ->
                    selectedPlace.value = place

                    favorite.value = place.hasChildren

                    // The distance is set only when both the place location and a last known
                    // location exist; otherwise distanceText keeps any earlier value.
                    place.location?.also { loc ->
                        LocationProvider2.getLastKnownLocation(ctx)?.also { fromLoc ->
                            val dist = UnitFormatter.formatDistanceDefault(routeCalculator.calculateDistance(loc, fromLoc), null)
                            distanceText.value = DistanceFormatter.format(dist, ctx)
                        }
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        TrackRepository.getOrCreate(getApplication<Application>().applicationContext).removeListener(this)
        scope.cancel()
        pendingJob?.clearSelection()
    }
}
