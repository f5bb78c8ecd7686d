/*
 * Shows a bottom sheet with details of a location fix and actions on the waypoint built from it.
 * Every view is bound to LiveData in a LocationViewModel shared across the host activity, and that
 * view model gets its locations from two sources: the base class's featureInfo when the view is
 * created, and a TrackingService listener afterwards. The listener is registered when the service
 * binds and removed in onPause. Exporting may first fill the waypoint's description by reverse
 * geocoding on the IO dispatcher, then opens AddWaypointFromMapActivity and closes the sheet.
 */
package app.bottomsheet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.MapController
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingCallbacks
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView
import common.CommonStrings
import app.ui.ItemPickerFragment
import app.ui.WaypointDialog
import app.search.PhotonReverseGeocoder
import app.search.reverseLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.Orientation
import app.navigation.RoutePoint
import geo.Waypoint
import geo.Position
import com.miberen.mapapp.AltitudeReference
import navigation.NavigationUpdateInfo
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FeatureChecker

class WaypointPeekFragment : FeatureBottomSheetFragment<Location>() {

    /**
     * Scoped to the hosting activity by activityViewModels, so other fragments of that activity
     * see the same instance and state.
     */
    private val viewModel: LocationViewModel by activityViewModels()

    /**
     * Read in onCreateView, which runs before onResume calls loadMapIcon, so the icon bitmap is
     * never created with the initial 0.
     */
    private var iconSize = 0

    private lateinit var iconView: ImageViewWRecycle

    private lateinit var containerPeekView: View

    override fun isHideable(): Boolean
        = true

    /**
     * Uses the measured height of the peek container once it has been laid out, otherwise the
     * peek_height dimension; containerPeekView must already be set by onCreateView.
     */
    override fun getPeekHeightPx(ctx: Context): Int {
        return if (containerPeekView.isLaidOut) {
            containerPeekView.height
        } else {
            resources.getDimensionPixelSize(DimenRes.peek_height)
        }
    }

    /**
     * ctx is unused; the view model's observers push the new location into the views.
     */
    fun updateLocation(ctx: Context, featureInfo: Location) {
        viewModel.onLocationChanged(featureInfo)
    }

    /**
     * Paired with the unregister call in onPause.
     */
    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        super.onServiceBound(service)
        service.registerCallback(trackingListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(ResourceIdBlockA.waypoint_peek, container, false)
        val owner = viewLifecycleOwner

        containerPeekView = view.findViewById(ResourceIds.container_peek)
        containerPeekView.setOnClickListener(::onPeekClick)
        iconView = view.findViewById(ResourceIds.iv_icon)

        iconSize = resources.getDimensionPixelSize(DimenRes.icon_size)

        val accView = view.findViewById<InlineLabelAndValueView>(ResourceIds.lv_accuracy)
        // Observers use viewLifecycleOwner, so they stop delivering once this view is destroyed.
        viewModel.accuracyText.observe(owner) { accView.valueText = it }

        val totalValueView = view.findViewById<InlineLabelAndValueView>(ResourceIds.lv_fix)
        // A null label becomes an empty string rather than leaving old text.
        viewModel.fixDetails.observe(owner) { totalValueView.labelText = it ?: "" }
        viewModel.fixDistance.observe(owner) { totalValueView.valueText = it }

        val statusView = view.findViewById<InlineLabelAndValueView>(ResourceIds.lv_status)
        // Placeholder shown until the first status arrives; a later null status reverts to it.
        statusView.valueText = getString(CommonStrings.no_value)
        viewModel.statusText.observe(owner) {
            statusView.valueText = it ?: getString(CommonStrings.no_value)
        }

        val satView = view.findViewById<TextView>(ResourceIds.tv_satellites)
        viewModel.satelliteText.observe(owner) {
            // A null text hides the satellite line completely (GONE takes no space); any other
            // value shows it again.
            if (it == null) {
                satView.visibility = View.GONE
            } else {
                satView.text = it
                makeVisible(satView)
            }
        }

        val timeView = view.findViewById<TextView>(ResourceIds.tv_time)
        viewModel.timeText.observe(owner) {
            timeView.text = it
        }

        val providerView = view.findViewById<TextView>(ResourceIds.tv_provider)
        viewModel.providerText.observe(owner) {
            providerView.text = it
            // expandWhenReady runs after every provider update, not just the first one.
            expandWhenReady()
        }

        val coordView = view.findViewById<TextView>(ResourceIds.tv_coordinates)
        viewModel.coordinatesText.observe(owner) {
            coordView.text = it
        }

        view.findViewById<Button>(ResourceIds.bt_export).apply {
            setOnClickListener(::onExportClick)
            installInsetsListener(this)
        }
        view.findViewById<Button>(ResourceIds.bt_edit).setOnClickListener(::onEditClick)
        view.findViewById<Button>(ResourceIds.bt_open_activity).setOnClickListener(::onOpenActivityClick)
        view.findViewById<Button>(ResourceIds.bt_close).setOnClickListener(::onCloseClick)

        // If the base class already holds a location, it seeds the view model so the views fill
        // immediately instead of waiting for the first tracking update.
        val lastLoc = featureInfo
        if (lastLoc != null) {
            viewModel.onLocationChanged(lastLoc)
        }
        return view
    }

    private fun onOpenActivityClick(view: View) {
        openDefaultActivity()
    }

    private fun onCloseClick(view: View) {
        closeSheet()
    }

    private fun onExportClick(view: View) {
        exportWaypoint()
    }

    private fun onEditClick(view: View) {
        editWaypoint()
    }

    private fun onPeekClick(view: View) {
        val place = viewModel.getCurrentPlace()
        if (place != null) {
            val f = WaypointDialog().apply {
                arguments = Bundle().apply {
                    // The dialog receives only the waypoint's point, under the key "gpoint"; with
                    // no current place the click does nothing.
                    putParcelable("gpoint", place.point)
                }
            }
            DialogHelper.showDialog(activity, f)
        }
    }

    private fun openDefaultActivity() {
        try {
            val ctx = requireContext()
            // The activity class name comes from a string resource and is resolved reflectively;
            // if it cannot be found, the exception is logged and nothing opens.
            val type = Class.forName(ctx.getString(ResourceIdBlockE.default_activity_class))
            startActivity(Intent(ctx, type))
        } catch (e: ClassNotFoundException) {
            ErrorLog.logException(e)
        }
    }

    private fun editWaypoint() {
        val wp = viewModel.getCurrentPlace() ?: return
        val act = requireActivity()
        val f = ItemPickerFragment().apply {
            arguments = Bundle().apply {
                // Opens the picker with item type 0 and a one-element temporary list holding the
                // current waypoint.
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }
        }
        DialogHelper.showDialog(act, f)
    }

    /**
     * Add a [Waypoint] to the app database. This will open the [AddWaypointFromMapActivity].
     *
     * @return false if there is no current waypoint; otherwise true.
     */
    private fun exportWaypoint(): Boolean {
        val place = viewModel.getCurrentPlace()
        if (place == null) {
            return false
        }

        val act = requireActivity()

        // When the upgrade check returns true, export stops here but still reports true.
        if (AppUtils.checkAndShowUpgrade(act)) {
            return true
        }

        val ctx = act.applicationContext
        // The progress indicator stays up while the lookup runs off the main thread; a null result
        // leaves the existing description, and the activity is opened on the main thread either
        // way.
        if (FeatureChecker.isAvailable(ctx)) {
            CoroutineScope(Dispatchers.Main).launch {
                (act as TileMapActivity).showProgress(getString(CommonStrings.progress_message))

                val revResult = withContext(Dispatchers.IO) {
                    PhotonReverseGeocoder().reverseLookup(place)
                }

                (act as TileMapActivity).hideProgress()
                if (revResult != null) {
                    place.setDescription(revResult)
                }
                openAddWaypoint(act, place)
            }
        } else {
            // Without the feature, the waypoint is opened unchanged with no lookup.
            openAddWaypoint(act, place)
        }

        return true
    }

    private fun loadMapIcon() {
        // The cast assumes the host is a TileMapActivity.
        val act = activity as TileMapActivity

        // With no overlay manager or no location overlay, the icon is left as it is.
        val mc = MapController.getOverlayManager(act) ?: return
        val overlay = mc.getLocationOverlay() ?: return

        CoroutineScope(Dispatchers.Main).launch {
            // The location overlay is drawn at 0.79 scale into a square ARGB_8888 bitmap on the
            // Default dispatcher; for example, an iconSize of 48 px gives 48 × 48 × 4 = 9216
            // bytes. The bitmap is then set on the main thread.
            val bitmap = withContext(Dispatchers.Default) {
                val temp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val cv = android.graphics.Canvas(temp)
                overlay.drawScaled(cv, 0.79f)
                temp
            }
            iconView.setImageBitmap(bitmap)
        }
    }

    private val trackingListener = object : TrackingCallbacks.Listener {
        // Only onLocationUpdate acts; every other callback is a no-op.
        override fun onInitialLocation(location: Location) = Unit

        override fun onTrackStarted(trackId: Long) = Unit

        override fun onLocationUpdate(location: Location, oriData: Orientation) {
            // Posting to the container view runs the update on its UI thread queue; altitude is
            // wrapped as a WGS84 Position when the service reports one, and null otherwise.
            containerPeekView.post {
                viewModel.updateAll(location, oriData, trackingService?.altitude?.let { Position(it, AltitudeReference.WGS84) })
            }
        }

        override fun onTrackingUpdate(update: NavigationUpdateInfo) = Unit

        override fun onRoutePoint(point: RoutePoint) = Unit

        override fun onStateChanged(first: Int, second: Int) = Unit

        override fun onRouteLocation(location: Location, oriData: Orientation, endReached: Boolean) = Unit
    }

    override fun onPause() {
        // Unregistered before super.onPause so no further updates reach this fragment while
        // paused.
        trackingService?.unregisterCallback(trackingListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The icon is redrawn on every resume, so it reflects the overlay's current state.
        loadMapIcon()
    }

    /**
     * Opens the [AddWaypointFromMapActivity] for the given [Waypoint] and closes the sheet.
     *
     * @param act The expected [Activity].
     * @param wp The [Waypoint] to add to the app database.
     */
    private fun openAddWaypoint(act: Activity, wp: Waypoint) {
        // The waypoint travels as the "wp" extra, and the sheet closes right after the activity
        // starts.
        act.startActivity(Intent(act, AddWaypointFromMapActivity::class.java).apply {
            putExtra("wp", wp)
        })

        closeSheet()
    }

    private fun makeVisible(v: View) {
        // Writes visibility only when it differs from the current value.
        if (v.visibility != View.VISIBLE) {
            v.visibility = View.VISIBLE
        }
    }
}
