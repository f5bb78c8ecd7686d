/*
 * Holds route-planning state for the UI and exposes it through LiveData. setRouteEndpoints must
 * run first: it stores the start and end points, resolves their display names, picks the current
 * provider from the registry, clears earlier results and loads the route profiles in the
 * background. recalculateRoutes asks the provider on the IO dispatcher for routes between the two
 * points, or around the start point within searchRadius when no end exists. It then publishes the
 * result, the alternative count and the selected step on the main thread. A preference listener
 * swaps the provider when "routeprovider_id" changes, and onCleared cancels pending work and
 * unregisters that listener.
 */
package app.route

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.routing.RouteProfileEntry
import app.routing.RouteProvider
import app.routing.RouteProvider2
import app.routing.RouteResult2
import app.search.PhotonReverseGeocoder
import app.search.reverseLookup
import app.util.ErrorLog
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.RouteResult
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import registry.RouteProviderRegistry
import res.CommonStrings

/**
 * Holds the route planning state: end points, route profiles and calculated routes.
 */
class RouteViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {

    // ── Constants ──────────────────────────────────────────────────────────────────────────────
    companion object

    // ── Dependencies ────────────────────────────────────────────────────────────────────────────
    var providerInfo: RouteProvider2? = null          // nullable: current active provider
        private set

    /**
     * Built from providerInfo and read by every calculation helper; a null value means no route
     * service, which turns each request into an error instead of a crash.
     */
    private var routeProvider: RouteProvider? = null

    /**
     * Main dispatcher so LiveData can be set with value after each withContext; SupervisorJob
     * keeps one failed launch from cancelling the others, and the whole scope is cancelled in
     * onCleared.
     */
    private val calcScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Currently selected route profile (retained by the ViewModel). */
    var selectedRoute: RouteProfileEntry? = null

    /** True when no end point was given. */
    var noEndPoint = false
        private set

    /**
     * Assigned only in setRouteEndpoints, so resolveName and recalculateRoutes must not run before
     * that call.
     */
    private lateinit var cProv: CoordProvider
    private lateinit var startPoint: GeoPoint
    /**
     * Null selects the radius search around the start point instead of a two-point route.
     */
    private var endPoint: GeoPoint? = null

    // ── LiveData state ───────────────────────────────────────────────────────────────────────────
    val routingEnabled = MutableLiveData(false)

    // exposed to UI
    val availableRoutes = MutableLiveData<List<RouteProfileEntry>>()
    val selectedStep = MutableLiveData<RouteResult?>()
    val alternativeCount = MutableLiveData<Int>()
    /**
     * Index into the current result's routes; it is reset to 0 for every new result.
     */
    val selectedIndex = MutableLiveData(0)
    val errorMessage = MutableLiveData<String?>()

    /** True once route alternatives are available. */
    val alternativesVisible = MutableLiveData(false)

    /** Radius in kilometres used when no end point is set. */
    var searchRadius: Float = 25f

    private val sliderStep = MutableLiveData(2.5f)
    private val sliderMax = MutableLiveData(50f)

    /** Latest route calculation result. */
    val routeResult = MutableLiveData<RouteResult2?>()

    // ── Preferences ────────────────────────────────────────────────────────────────────────────
    private val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
    /**
     * Records that the listener was registered, so onCleared only unregisters what was registered.
     */
    private var listening = false

    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
        listening = true
    }

    val startPointName = MutableLiveData<String?>()
    val endPointName = MutableLiveData<String?>()

    /**
     * The start name takes the old end name only when one exists, while the end name always takes
     * the old start name.
     */
    private fun swapEndpointNames() {
        val temp = endPointName.value
        endPointName.value = startPointName.value
        if (temp != null) startPointName.value = temp
    }

    // ── Route calculation helpers ────────────────────────────────────────────────────────────────

    private fun calculateRoutesFor(
        ctx: Context, profile: RouteProfileEntry, gps: List<GeoPoint>,
    ): RouteResult2? {
        // The result is built from the message alone, so its success is whatever that constructor
        // sets, which recalculateRoutes then checks.
        val provider = routeProvider ?: return RouteResult2("No route provider")
        // The helper derives the route limit from the context, the provider and the points, and
        // the tablet flag is passed along with it.
        val maxRoutes = RouteBuilder.helper.calcMaxRoutes(ctx, provider, gps)
        val isTablet = RouteBuilder.helper.isTablet(ctx)
        return provider.calculateRoutes(ctx.applicationContext, profile, gps, maxRoutes, isTablet)
    }

    private fun calculateRouteTo(
        ctx: Context, profile: RouteProfileEntry, destination: GeoPoint, searchRadiusMeters: Double,
    ): RouteResult2? {
        val provider = routeProvider ?: return RouteResult2("No route provider")
        val isTablet = RouteBuilder.helper.isTablet(ctx)
        // The start point is passed as the single centre point, and the radius is already in
        // metres.
        return provider.calculateRoutesAround(ctx.applicationContext, profile, listOf(destination), searchRadiusMeters, isTablet)
    }

    // ── Internal loaders ────────────────────────────────────────────────────────────────────────

    /** Loads the start point's name (called from RouteSetupFragment). */
    fun loadStartPointName(ctx: Context) = loadStartPointName()

    /**
     * Reverse-geocodes startPoint off the main thread and only replaces the name set by
     * resolveName when the lookup returns non-blank text.
     */
    private fun loadStartPointName() {
        calcScope.launch {
            try {
                val geocodeResult = withContext(Dispatchers.IO) {
                    val geocoder = PhotonReverseGeocoder()
                    val name = geocoder.reverseLookup(startPoint)
                    // keep only the text before the first comma
                    if (name != null && name.contains(",")) {
                        // For example "Main Street 5, Town" becomes "Main Street 5".
                        name.split(',').first()
                    } else name
                }
                if (geocodeResult != null && !geocodeResult.isBlank()) {
                    startPointName.value = geocodeResult
                }
            } catch (e: Exception) {
                // silent – location name is a nice-to-have
                ErrorLog.logException(e)
            }
        }
    }

    private fun loadRouteTypes(provider: RouteProvider) {
        calcScope.launch {
            val ctx = getApplication<Application>().applicationContext
            val types = withContext(Dispatchers.IO) {
                RouteBuilder.helper.filterProfiles(ctx, provider)
            }
            // The index was saved by recalculateRoutes after a successful calculation and refers
            // to the position in this filtered list.
            val savedTypeIdx = prefs.getInt("nav.last_route_type.index", 0)
            // A stale index falls back to the first type; for example, a saved index 3 with two
            // types selects types[0], and an empty list gives null, which makes recalculateRoutes
            // return at once.
            selectedRoute = if (savedTypeIdx < types.size) types[savedTypeIdx] else types.firstOrNull()
            // selectedRoute is set before the list is posted, so observers reacting to the list
            // already see the chosen profile.
            availableRoutes.value = types
        }
    }

    /**
     * Waypoints use their title; plain points prefer a non-blank "name" tag, and everything else
     * falls back to cProv's formatted coordinates.
     */
    private fun resolveName(origPt: GeoPoint2): String? {
        return when (origPt) {
            is Waypoint -> origPt.title
            is GeoPoint -> {
                val gpNameTag = origPt.getTag("name")
                if (gpNameTag != null && !gpNameTag.isBlank()) gpNameTag
                else cProv.formatPoint(origPt)
            }

            else        -> cProv.formatPoint(origPt)
        }
    }

    private fun findSelectedStep(): RouteResult? {
        val result = routeResult.value ?: return null
        val idx = selectedIndex.value ?: 0
        val steps = result.routes
        // An index past the end falls back to the first route; this path is only reached with a
        // stored result, and recalculateRoutes stores only results with at least one route.
        return if (idx < steps.size) steps[idx] else steps.first()
    }

    // ── Entry point called from UI setup ─────────────────────────────────────────────────────

    fun setRouteEndpoints(ctx: Context, startPoint: GeoPoint, endPoint: GeoPoint?, loadStartName: Boolean) {
        val app = ctx.applicationContext
        // The formatter must exist before resolveName runs on the next lines.
        cProv = CoordFormatter.createFormatter(ctx)
        this.startPoint = startPoint
        this.startPointName.value = resolveName(startPoint)
        this.endPoint = endPoint

        if (endPoint != null) {
            this.endPointName.value = resolveName(endPoint)
        }

        // The end name is left unchanged when endPoint is null; only this flag records the missing
        // end.
        noEndPoint = (endPoint == null)

        providerInfo = RouteProviderRegistry.getCurrentProvider(app)
        routeProvider = providerInfo?.createRouteProvider(app)

        // Reset state
        availableRoutes.value = emptyList()
        selectedStep.value = null
        routeResult.value = null
        errorMessage.value = null

        val rp = routeProvider
        if (rp != null) {
            loadRouteTypes(rp)
            if (loadStartName) {
                // The reverse lookup runs only with a provider present, because it sits inside
                // this branch.
                loadStartPointName()
            }
        } else {
            errorMessage.value = "No Route service"
        }
    }

    // ── Route calculation ───────────────────────────────────────────────────────────────────

    fun recalculateRoutes(ctx: Context) {
        // Does nothing until loadRouteTypes has selected a profile.
        val profile = selectedRoute ?: return

        alternativesVisible.value = false  // hide until results arrive

        calcScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The end point is read inside the IO block, so a later reverseRoute or
                // setRouteEndpoints call affects a calculation that has not started yet.
                val ep = endPoint
                if (ep != null) {
                    calculateRoutesFor(ctx, profile, arrayListOf(startPoint, ep))
                } else {
                    // For example, the default 25 km becomes 25000.0 m.
                    val searchRadiusMeters = searchRadius * 1000.0
                    calculateRouteTo(ctx, profile, startPoint, searchRadiusMeters)
                }
            }
            // Success with an empty route list is handled as an error, so all later steps can
            // index routes[0].
            if (result != null && result.success && result.routes.isNotEmpty()) {
                ErrorLog.logWithTag("route alternatives: ${result.routes.size}")
                routeResult.value = result
                // The index is reset before findSelectedStep so that the new result starts at its
                // first alternative.
                selectedIndex.value = 0
                alternativeCount.value = result.routes.size
                selectedStep.value = findSelectedStep()
                alternativesVisible.value = true

                // Store last used route type index
                val idx = availableRoutes.value?.indexOf(profile) ?: -1
                if (idx != -1) prefs.edit().putInt("nav.last_route_type.index", idx).apply()
                errorMessage.value = null
            } else {
                // The provider's message is preferred, and the localized generic error is used
                // when there is no result or no message.
                val msg = result?.errorMsg ?: ctx.getString(CommonStrings.route_error)
                errorMessage.value = msg
                ErrorLog.logMessage(result?.errorMsg ?: "An error occurred")
            }
        }
    }

    fun reverseRoute(ctx: Context) {
        // swap start and end points, then recalculate
        val end = endPoint ?: return
        swapEndpointNames()

        // The old start is copied before startPoint is reassigned, and the copy becomes the new
        // end.
        val oldStart = GeoPoint(startPoint)
        startPoint = end
        endPoint = oldStart

        recalculateRoutes(ctx)
    }

    /**
     * The index is not range-checked here; findSelectedStep maps any out-of-range value to the
     * first route.
     */
    fun selectAlternative(i: Int) {
        selectedIndex.value = i
        selectedStep.value = findSelectedStep()
    }

    // ── Routing state ─────────────────────────────────────────────────────────────────────────

    /**
     * Checks preconditions and then asks the provider to enable routing.
     */
    fun startRouting(ctx: Context, bbox: BoundingBox? = null) {
        // Each precondition failure reports through errorMessage and returns before the provider
        // is asked.
        val provider = routeProvider ?: run {
            errorMessage.value = "No route service available"
            return
        }

        if (!RouteBuilder.helper.hasRequiredPermission(getApplication())) {
            errorMessage.value = "Routing feature not enabled"
            return
        }

        val app = getApplication<Application>().applicationContext

        // The callback's boolean is written straight into routingEnabled.
        provider.enableRouting(app) {
            routingEnabled.value = it
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────────────────────

    override fun onCleared() {
        // Cancelling first stops running launches from writing LiveData after the ViewModel is
        // cleared.
        calcScope.cancel()
        if (listening) {
            PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        selectedStep.value = null
        routeResult.value = null
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) return
        // Other keys are ignored; an unknown provider id keeps the current provider.
        if (key == "routeprovider_id") {
            val newId = prefs.getString(key, null) ?: return
            val app = getApplication<Application>().applicationContext
            val newProviderInfo = RouteProviderRegistry.getProvider(app, newId) ?: return
            // The provider info and route provider are replaced; route types are reloaded from it
            providerInfo = newProviderInfo
            routeProvider = newProviderInfo.createRouteProvider(app)
            // The endpoints and earlier results stay as they are; only the profile list and
            // selectedRoute are reloaded from the new provider.
            routeProvider?.let { loadRouteTypes(it) }
        }
    }
}
