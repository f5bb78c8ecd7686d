/*
 * Hosts a bottom sheet over the map and drives it through the activity's bottomSheetContainer
 * layout and its BottomSheetBehavior. onResume looks up that layout, sets the behavior's
 * hideability, peek height and state callback, and replays an expand request made before the
 * layout was known. onPause undoes the callback and unbinds the tracker, so it relies on onResume
 * having run first. Tapping the sheet toggles it between collapsed and expanded, and closing runs
 * a subclass hook before the fragment is removed by its tag. The class also fills a coordinates
 * label off the main thread and starts routing, either from a recent fix or by storing the
 * destination as pending.
 */
package app.bottomsheet

import android.content.Context
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LocationTracker
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingLauncher
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.ui.EdgeToEdge2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import geo.GeoPoint
import geo.GeoPoint2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import Q.MatchingCriteria
import R.CoordinateMatchCriteria
import R.CoordinateParser
import app.util.ErrorLog
import app.util.LocationProvider2
import app.util.toGeoPoint
import res.AnimRes

/**
 * Base class for bottom-sheet info panels shown over the map.
 *
 * Provides sliding panel infrastructure via BottomSheetBehavior.
 * Also manages the [LocationTracker] and retrieving location data from
 * [LocationProvider2] for navigation and display purposes.
 */
open class BottomSheetFragment<T> : Fragment(), LocationTracker.TrackingServiceListener {

    /**
     * An opaque value that is only set and returned through setSheetTag and getSheetTag; the class
     * never interprets it.
     */
    private var sheetTag: Any? = null
    private var sheetLayout: LinearLayout? = null
    /**
     * Null until onResume finds the container layout; every use goes through a safe call, so calls
     * made earlier do nothing.
     */
    @get:JvmName("behaviorValue") @set:JvmName("behaviorValue")
    protected var behavior: BottomSheetBehavior<LinearLayout>? = null
    private var sheetHidden = false
    /**
     * Set when expandWhenReady runs before sheetLayout exists, so that onResume can repeat the
     * request.
     */
    private var pendingShow = false
    /**
     * Backing value for isHideable; nothing here changes it, so sheets are not hideable unless a
     * subclass overrides isHideable.
     */
    private var hideable = false

    private lateinit var trackingHelper: LocationTracker
    /**
     * Assigned only in onServiceBound and read through getTrackingService; it stays null until the
     * tracker reports a binder.
     */
    @get:JvmName("trackingServiceValue") @set:JvmName("trackingServiceValue")
    protected var trackingService: TrackingService.TrackingBinder? = null

    /**
     * Registered in onResume and removed in onPause, so onHidden only fires while the fragment is
     * resumed.
     */
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(v: View, newState: Int) {
            // Only the hidden state is forwarded; dragging, settling, collapsed and expanded
            // changes are ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                onHidden()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

    }

    private fun expandSheet() {
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Fetch the current location from [LocationProvider2].
     * Returns null if no location is available or if it is older than 5 minutes.
     */
    private fun getFreshLocation(ctx: Context): Location? {
        val loc = LocationProvider2.currentLocation(ctx)
        // Age is measured against the fix's own timestamp. A fix taken 299,999 ms ago is returned,
        // while one 300,000 ms or older yields null. A timestamp ahead of the device clock gives a
        // negative age and is accepted.
        return if (loc != null && System.currentTimeMillis() - loc.time < 1000 * 60 * 5) loc else null
    }

    /**
     * Apply the navigation bar insets (left, right and bottom) to the given view as padding.
     */
    private fun applyNavBarInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        // Top padding stays 0, so only the left, right and bottom edges follow the navigation bar.
        view.setPadding(navBarInsets.left, 0, navBarInsets.right, navBarInsets.bottom)

        // Returning CONSUMED means child views do not receive these insets as well.
        return WindowInsetsCompat.CONSUMED
    }

    private fun toggleSheet() {
        val beh = behavior ?: return
        // Every state other than collapsed, including expanded, dragging or hidden, leads to
        // collapsed, so repeated taps alternate.
        if (beh.state == BottomSheetBehavior.STATE_COLLAPSED) {
            beh.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            beh.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Makes the bottom sheet hideable and hides it.
     */
    fun hideSheet() {
        try {
            behavior?.let {
                // Forces hideability to true regardless of isHideable(), overriding what onResume
                // configured.
                it.isHideable = true
                it.state = BottomSheetBehavior.STATE_HIDDEN
            }
            sheetHidden = true
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers never see a failure; if the behavior
            // throws, sheetHidden is not set.
            ErrorLog.logExceptionWithTag(e)
        }
    }

    /**
     * Calls [onSheetClosed] and removes the sheet fragment afterwards.
     */
    fun closeSheet() {
        // The hook runs while the fragment is still attached; removal is only scheduled afterwards
        // by a transaction.
        this.onSheetClosed()
        this.removeSheetFragment()
    }

    /**
     * Called by [closeSheet] before the sheet fragment is removed (via [removeSheetFragment]).
     */
    open fun onSheetClosed() {
        // no-op in base implementation
    }

    /**
     * Expand the sheet when the layout reference is available.
     * Can be called even before the layout was bound.
     */
    protected fun expandWhenReady() {
        sheetLayout?.let {
            // Expansion is posted to the layout's message queue with a 100 ms delay instead of
            // setting the state directly.
            it.postDelayed({
                expandSheet()
            }, 100)
        } ?: run { // the sheet layout may not be ready yet just flag this
            // onResume checks this flag after assigning sheetLayout and calls this method again.
            pendingShow = true
        }
    }

    /**
     * Update a coordinates label of the sheet.
     *
     * @param ctx the context.
     * @param gp the position;
     * @param online if `false`, a formatter that requires being online is not used.
     */
    protected fun updateCoordsLabel(ctx: Context, gp: GeoPoint2, tvCoordsPlugin: TextView, online: Boolean) {
        // The criteria ask the label finder for a marker-overlay coordinate formatter, using text
        // matching mode MUST.
        val criteria = CoordinateMatchCriteria()
            .setDisplayLocations(CoordinateParser.DisplayLocation.MarkerOverlay)
            .setTextCriteria(MatchingCriteria.Requirement.MUST)

        activity?.let {
            // Without a host activity, the pro flag keeps the criteria's default.
            criteria.setProVersion(AppUtils.isProVersion(it.application))
        }

        MapSettings.getSpecifics(ctx)
            .getLabelFinder(ctx)
            .findLayer(criteria)?.let {
                // The cast assumes the finder returns a CoordinateParser for these criteria; any
                // other type throws ClassCastException.
                val coords = it as CoordinateParser

                // Because && binds tighter than ||, formatting runs unless the parser is resolved
                // and online is false. With online=false and resolved=true the label is left
                // untouched, while an unresolved parser is formatted in both modes.
                if (online && coords.isResolved() || !coords.isResolved()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        val label = withContext(Dispatchers.IO) {
                            // A null formatted string makes the whole label null. The address is
                            // appended after a space only when it is non-null, so "A" and "B"
                            // become "A B".
                            coords.reverseGeocode(gp.latitude, gp.longitude)?.let { tmp ->
                                val addr: String? = coords.getSuffix(ctx)

                                val sb = StringBuilder(tmp)

                                addr?.let { addrT ->
                                    sb.append(" $addrT")
                                }

                                sb.toString()
                            }
                        }

                        // The coroutine scope is not bound to the fragment, so the view is only
                        // touched while the fragment is still added.
                        if (isAdded) {
                            label?.let {
                                tvCoordsPlugin.text = it
                                tvCoordsPlugin.visibility = View.VISIBLE
                            } ?: run {
                                // A null label hides the view instead of leaving earlier text
                                // visible.
                                tvCoordsPlugin.visibility = View.GONE
                            }
                        }
                    }
                }
            } ?: run {
            // When no matching formatter exists, the label is hidden.
            if (isAdded) {
                tvCoordsPlugin.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the [BottomSheetBehavior] instance, or `null` if not yet initialized.
     */
    protected fun getBehavior(): BottomSheetBehavior<LinearLayout>? = behavior

    /**
     * Whether the bottom sheet can be hidden by the user dragging it off screen.
     *
     * Default is `false`. Sub-classes can override to enable hiding behavior.
     */
    protected open fun isHideable(): Boolean = hideable

    /**
     * Returns a tag as set via [setSheetTag]. Defaults to `null`.
     */
    fun getSheetTag(): Any? {
        return this.sheetTag
    }

    /**
     * Get the peek height in pixels for the bottom sheet.
     *
     * @param ctx the context.
     */
    open fun getPeekHeightPx(ctx: Context): Int {
        // The base version converts the peekHeight dimension to whole pixels for the context's
        // density; subclasses may override it.
        return ctx.resources.getDimensionPixelSize(DimenRes.peekHeight)
    }

    /**
     * Returns the [TrackingService.TrackingBinder] if bound, or `null` otherwise.
     */
    protected fun getTrackingService(): TrackingService.TrackingBinder? = trackingService

    /**
     * Sets up a GOTO button: it stays disabled until the tracking service is bound, when
     * [onServiceBound] of the sub-class gives it its action.
     */
    protected fun initGotoButton(button: Button) {
        button.isEnabled = false
        if (trackingService != null) onServiceBound()
    }

    /** Drops what the sheet has selected on the map; empty in the base class. */
    protected open fun clearSelection() {
    }

    // -- TrackingServiceListener --

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        // Stored before the hook runs, so overrides of onServiceBound() can already read it
        // through getTrackingService.
        this.trackingService = service
        onServiceBound()
    }

    /**
     * Called after the [trackingService] was set. Sub-classes can override
     * this method to do special things with this service.
     */
    protected open fun onServiceBound() {
    }

    /**
     * Removes the sheet fragment.
     */
    protected fun removeSheetFragment() {
        try {
            // The lookup uses FRAG_TAG in the parent manager, not this instance, so it removes
            // whichever fragment holds that tag; nothing happens if none is added.
            parentFragmentManager.findFragmentByTag(FRAG_TAG)?.let {
                if (it.isAdded) {
                    val transaction = parentFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(AnimRes.slideIn, AnimRes.slideOut)
                    // commit() schedules the removal with slide animations; an exception such as
                    // committing after the state is saved is logged and swallowed.
                    transaction.remove(it).commit()
                }
            }

        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    /**
     * Apply nav bar insets for edge-to-edge to the parent of the given [refButton].
     */
    protected fun installInsetsListener(refButton: Button) {
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            // The button's parent must be a ViewGroup or the cast throws; the padding goes on that
            // parent, not on the button.
            val parentVG = refButton.parent as ViewGroup
            ViewCompat.setOnApplyWindowInsetsListener(parentVG) { v, insets ->
                applyNavBarInsets(v, insets)
            }
        }
    }

    override fun onPause() {
        // Balances the add in onResume, which runs again on every resume.
        behavior?.removeBottomSheetCallback(sheetCallback)
        trackingHelper.unbindService()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // A new tracker is created on each resume, with this fragment as its listener.
        trackingHelper = LocationTracker(requireContext(), this)

        // The container belongs to the activity's layout, not the fragment's view. If it is
        // absent, behavior keeps its previous value and no click listener is set.
        val layout = requireActivity().findViewById<LinearLayout>(IdRes.bottomSheetContainer)
        if (layout != null) {
            behavior = BottomSheetBehavior.from(layout).apply {
                // Read through the overridable isHideable so subclasses can decide; hideSheet may
                // later force it to true.
                isHideable = this@BottomSheetFragment.isHideable()
                peekHeight = getPeekHeightPx(requireContext())
                addBottomSheetCallback(sheetCallback)
            }

            layout.setOnClickListener {
                toggleSheet()
            }
        }

        // Assigned even when null, in which case later expand requests fall back to pendingShow.
        sheetLayout = layout

        // A request made while sheetLayout was null is replayed now, with the usual 100 ms
        // posting.
        if (pendingShow) {
            pendingShow = false
            expandWhenReady()
        }
    }

    companion object {
        /**
         * Tag for [BottomSheetFragment.removeSheetFragment] when looking up the fragment.
         */
        const val FRAG_TAG = "bottom_sheet_frag"
    }

    fun setSheetTag(value: Any?) {
        sheetTag = value
    }

    /**
     * Called from the sheet callback when the behavior reaches the hidden state; empty in the base
     * class.
     */
    protected open fun onHidden() {
    }

    /**
     * Passes the point that is defined by the given [GeoPoint2] [startPoint]
     * and [startName] to the interaction controller and closes the sheet.
     *
     * @param startPoint: GeoPoint2.
     * @param startName: Optional label for the point.
     */
    protected fun navigateTo(startPoint: GeoPoint2, startName: String?) {
        // A name, if given, is attached as a "name" tag on a new GeoPoint built from the
        // coordinates.
        val destination = GeoPoint(startPoint.latitude, startPoint.longitude)
        startName?.let { destination.putTag("name", it) }

        // The host must be a TileMapActivity or the cast throws; a null interaction controller
        // skips routing, but the sheet still closes.
        val activity = activity as TileMapActivity
        activity.getInteractionController()?.startRouteToPoint(destination)

        closeSheet()
    }

    /**
     * Starts routing to the point that is defined by the given [GeoPoint2] [dest]
     * and [destName].
     *
     * @param dest: GeoPoint2.
     * @param destName: Optional label for the destination.
     */
    protected fun navigateToDestination(dest: GeoPoint2, destName: String?) {
        // Without a context the method returns before routing or closing the sheet.
        val ctx = this.context ?: return

        val destination = GeoPoint(dest.latitude, dest.longitude)
        destName?.let { destination.putTag("name", it) }

        val activity = this.activity as TileMapActivity

        // check if there is a current location
        // if available, start the routing
        // otherwise store the destination as pending
        getFreshLocation(ctx)?.let { loc ->
            activity.getInteractionController()
                ?.startRouteBetween(loc.toGeoPoint(getString(StringIds.currentLocation)), destination)
        } ?: run {
            // With no fix younger than five minutes, navigation is marked busy and the destination
            // is stored in app settings instead of routing now.
            val appSettings = activity.getAppSettings()
            appSettings.setNavigationBusy(true)
            appSettings.setPendingDestination(destination)

            val service = activity.getTrackingService()
            // With no binder the result is null and no dialog appears; only a result of 3 shows
            // the GPS-disabled dialog.
            val result = service?.startFollowing()
            if (result == 3) {
                TrackingLauncher.showGpsDisabledDialog(activity)
            }
        }

        // The sheet closes in both branches, whether routing started or the destination was
        // stored.
        closeSheet()
    }
}
