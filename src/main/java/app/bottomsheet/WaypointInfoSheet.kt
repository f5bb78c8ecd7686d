/*
 * Shows a bottom sheet for one waypoint, looked up by the id in the fragment arguments, with its
 * icon, name, description, elevation, distance, bearing and coordinates, and saved preferences
 * decide which of these rows appear. onCreate builds the store, icon and thumbnail helpers before
 * onCreateView inflates the layout, wires the buttons and calls showWaypoint, so those lateinit
 * fields must be set first. While the view exists the sheet is a store listener: any waypoint-list
 * change closes it, and an update to the shown waypoint rebinds it. onServiceBound sets the GOTO
 * button's label and action by comparing the tracking service's trackId with the waypoint id. The
 * thumbReady flag decides whether tapping the icon opens the waypoint's first photo or its editor.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.bulkdownload.WaypointStore
import app.waypoints.WaypointOverlay
import app.route.RouteBuilder
import app.ui.ConfirmDialog
import app.ui.ItemPickerFragment
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.FileLoader
import app.util.LocationProvider2
import app.util.UnitFormatter
import app.util.openInGeoApp
import app.util.openInGoogleNavigation
import app.util.openInStreetView
import app.util.setStringOrHide
import geo.Waypoint
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.MapController
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingLauncher
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.WaypointStoreListener
import com.miberen.mapapp.RouteChangeListener.ItemType
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.WaypointThumbProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet with details and actions for a single waypoint shown on the map:
 * icon, name, description, elevation, distance, bearing and coordinates, plus
 * GOTO / Share / Route / Pin / More actions and a close button.
 */
class WaypointInfoSheet : BottomSheetFragment<Long>(),
	WaypointStoreListener,
	WaypointThumbProvider.Callback {

	// --- State ----------------------------------------------------------

	private var waypoint: Waypoint? = null
	/**
	 * Set in onCreate; onCreateView and onDestroyView use it to look up waypoints and to add and
	 * remove this sheet as a listener.
	 */
	private lateinit var wpMan: WaypointStore
	private lateinit var mapIcons: WaypointIcons
	/**
	 * Built with this sheet as its callback, so thumbnails loaded later arrive in
	 * onThumbnailLoaded.
	 */
	private lateinit var waypointThumbProvider: WaypointThumbProvider
	/** True once a photo thumbnail is shown in [ivIcon]; lets a click on the icon open the photo. */
	private var thumbReady = false
	/**
	 * Used only in showWaypoint, for the distance and bearing between the last known location and
	 * the waypoint.
	 */
	private val geoCalc = DistanceCalculator()

	// --- Views ----------------------------------------------------------

	private lateinit var containerPeek: View
	private lateinit var ivIcon: ImageView
	private lateinit var tvName: TextView
	private lateinit var tvDesc: TextView
	private lateinit var tvElevation: TextView
	private lateinit var tvBearing: TextView
	private lateinit var tvDistance: TextView
	private lateinit var coordsContainer: View
	private lateinit var tvCoords: TextView
	private lateinit var tvCoordsPlugin: TextView

	/** Action buttons. */
	private lateinit var btGoto: Button
	private lateinit var btShare: Button
	private lateinit var btWeather: Button
	private lateinit var btRoute: Button
	private lateinit var btClose: Button
	private lateinit var btPinned: Button
	private lateinit var btMore: Button

	// --- Lifecycle ------------------------------------------------------

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val ctx = requireContext()
		// Must run before onCreateView, which reads waypoints through wpMan and registers the
		// listener on it.
		wpMan = WaypointStore.getInstance(ctx)
		mapIcons = WaypointIcons(ctx)
		waypointThumbProvider = WaypointThumbProvider(ctx, this)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		val v = inflater.inflate(R.layout.sheet_waypoint_info, container, false)

		containerPeek = v.findViewById(R.id.container_peek)
		ivIcon = v.findViewById(R.id.iv_wp_icon)
		tvName = v.findViewById(R.id.tv_wp_name)
		tvDesc = v.findViewById(R.id.tv_wp_desc)
		tvElevation = v.findViewById(R.id.tv_wp_elevation)
		tvBearing = v.findViewById(R.id.tv_currentBearing)
		tvDistance = v.findViewById(R.id.tv_currentDistance)
		coordsContainer = v.findViewById(R.id.container_coords)
		tvCoords = v.findViewById(R.id.tv_wp_coords)
		tvCoordsPlugin = v.findViewById(R.id.tv_wp_coords_plugin)

		btGoto = v.findViewById(R.id.bt_start_navigation)
		initGotoButton(btGoto)

		btShare = v.findViewById(R.id.bt_share_wp)
		btShare.setOnClickListener { showItemsDialog() }

		btRoute = v.findViewById(R.id.bt_route)
		btWeather = v.findViewById(R.id.bt_weather)
		btPinned = v.findViewById(R.id.bt_pinned)
		btPinned.setOnClickListener { onPinnedClick() }

		btClose = v.findViewById(R.id.bt_close)

		MapSettings.getSpecifics(context).refresh()

		val ctx = requireContext()
		// -1 means no waypoint to show, and this line yields it only when the fragment has no
		// arguments bundle.
		val featureId = arguments?.getLong("featureId") ?: -1L

		if (featureId != -1L) {
			// Before a thumbnail is shown, tapping the icon opens the editor; after that, it opens
			// the waypoint's first photo.
			ivIcon.setOnClickListener { if (thumbReady) onIconClick(featureId, ctx) else openEditor() }
			showWaypoint(ctx, featureId)
		} else {
			// With no id, waypoint stays null, so openEditor returns at once and the tap does
			// nothing.
			ivIcon.setOnClickListener { openEditor() }
		}

		btMore = v.findViewById(R.id.bt_more_wp)
		btMore.setOnClickListener { showMoreMenu(ctx, featureId) }

		// Paired with removeListener in onDestroyView, so store callbacks that touch the views
		// only arrive while those views exist.
		wpMan.addListener(this)

		return v
	}

	override fun onDestroyView() {
		super.onDestroyView()
		wpMan.removeListener(this)
	}

	// --- Sheet hooks ---------------------------------------------------

	override fun getPeekHeightPx(ctx: Context): Int {
		// Before the first layout pass the container has no real height, so a fixed minimum is
		// used; afterwards, for example, a 180 px container plus a 16 px offset gives 196 px.
		return if (containerPeek.isLaidOut) {
			containerPeek.height + resources.getDimensionPixelSize(R.dimen.peek_offset)
		} else {
			resources.getDimensionPixelSize(R.dimen.peek_min)
		}
	}

	/** Drops the focused waypoint on the map's waypoint overlay and redraws the map. */
	override fun clearSelection() {
		val activity = activity
		if (activity is TileMapActivity) {
			// Overlay 2 is cast to WaypointOverlay both here and in onCloseClick, so both places
			// rely on that slot holding the waypoint layer.
			val overlayManager = (activity as MapController).getOverlayManager(-1)
			if (overlayManager != null) {
				if (overlayManager.isOverlayActive(2)) {
					(overlayManager.getOverlay(2) as WaypointOverlay).apply {
						setFocused(null)
					}
				}
				// The map is redrawn even when the waypoint overlay is inactive, as long as an
				// overlay manager exists.
				activity.mapView.postRedraw()
			}
		}
	}

	override fun onHidden() {
		// Removes the map focus before the base class finishes hiding the sheet.
		clearSelection()
		super.onHidden()
	}

	// --- Service binding / navigation state ---------------------------

	override fun onServiceBound() {
		// Without a bound tracking service, the button keeps the state that initGotoButton gave
		// it.
		val trackingService = getTrackingService() ?: return
		val trackId = trackingService.trackId
		val wp = waypoint
		// A match means navigation to this waypoint is already running, so the button becomes a
		// selected Stop button; otherwise it starts navigation.
		if (wp != null && trackId == wp.id) {
			btGoto.isSelected = true
			btGoto.setText(R.string.stop_goto)
			btGoto.setOnClickListener { stopTracking() }
		} else {
			btGoto.isSelected = false
			btGoto.setText(R.string.goto_waypoint)
			btGoto.setOnClickListener { startNavigation() }
		}
		btGoto.isEnabled = true
	}

	private fun stopTracking() {
		getTrackingService()?.stopGoto()
		// Stopping GOTO also closes the sheet, not just hides it.
		closeSheet()
	}

	// --- Waypoint binding ---------------------------------------------

	fun showWaypoint(ctx: Context, featureId: Long) {
		// If the id is unknown, the views keep their inflated content, waypoint becomes null and
		// the sheet still expands.
		val wp = wpMan.getWaypoint(featureId)
		if (wp != null) {
			bindWaypoint(ctx, wp)

			val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

			// Distance and bearing both need a last known location; without one the distance row
			// is hidden and the bearing row is left as it was.
			val locProvider = LocationProvider2.lastKnownLocation(ctx)
			if (locProvider != null) {
				val dist = geoCalc.distance(
					wp.location, locProvider
				)
				tvDistance.text = UnitFormatter.formatDistanceDefault(
					dist,
					null
				).format(ctx)
				tvDistance.visibility = View.VISIBLE

				if (prefs.getBoolean("wp.bear", false)) {
					// The bearing is measured from the current position to the waypoint; distance
					// takes the arguments in the other order.
					val bear = geoCalc.bearing(locProvider, wp.location).toFloat()
					tvBearing.text = getString(R.string.bearing) + ": " +
							UnitFormatter.formatBearing(bear, null).formatWithStyle(
								ctx, DistanceFormatter.Style.NORMAL
							)
					tvBearing.visibility = View.VISIBLE
				} else {
					tvBearing.visibility = View.GONE
				}
			} else {
				tvDistance.visibility = View.GONE
			}

			// Defaults to showing coordinates; bindCoords checks the same key and default.
			if (prefs.getBoolean("wp.coords", true)) {
				val coordFormatter = CoordFormatter.createFormatterFromPrefs(ctx, prefs)
				tvCoords.text = coordFormatter.formatLocation(
					ctx,
					wp.location
				)
				coordsContainer.visibility = View.VISIBLE
			} else {
				coordsContainer.visibility = View.GONE
			}

			val act = requireActivity()
			// The cast means this branch needs a TileMapActivity host; the route button appears
			// only with the required permission and available routing.
			if (RouteBuilder.hasRequiredPermission(act.application) &&
				(act as TileMapActivity).getInteractionController()?.isRoutingAvailable() == true
			) {
				btRoute.setOnClickListener { routeToWaypoint(wp) }
				btRoute.visibility = View.VISIBLE
			} else {
				btRoute.visibility = View.GONE
			}

			// The weather button is always hidden here.
			btWeather.visibility = View.GONE

			// The close action is only wired when the waypoint was found.
			btClose.setOnClickListener { onCloseClick(act, featureId) }

			bindCoords(ctx, wp)
		}
		// Assigned after binding, so code that runs during bindWaypoint still sees the previously
		// shown waypoint in this field.
		this.waypoint = wp
		expandWhenReady()
	}

	/** Populate the peek-state views for [wp]. */
	private fun bindWaypoint(ctx: Context, wp: Waypoint) {
		// Prefer the waypoint's photo thumbnail; fall back to its map icon.
		if (!waypointThumbProvider.loadInto(wp, ivIcon)) {
			// The fallback icon is looked up by the waypoint's rank code; a missing icon or
			// drawable hides the image view.
			val wpIcon = mapIcons.getIconByCode(wp.rank)
			if (wpIcon != null) {
				val drawable: Drawable? = ContextCompat.getDrawable(ctx, wpIcon.drawableRes)
				if (drawable != null) {
					ivIcon.setImageDrawable(drawable)
					ivIcon.visibility = View.VISIBLE
				} else {
					ivIcon.visibility = View.GONE
				}
			} else {
				ivIcon.visibility = View.GONE
			}
		} else {
			// A true result from loadInto counts as a shown thumbnail; results that arrive later
			// set the flag in onThumbnailLoaded instead.
			thumbReady = true
		}

		tvName.text = wp.name
		val desc = wp.description
		tvDesc.setStringOrHide(desc)

		// The elevation row only appears when the waypoint has an altitude.
		if (wp.hasAltitude()) {
			val str = getString(R.string.elevation) + ": " + UnitFormatter.formatElevation(wp.altitude, null)
				.format(ctx)
			tvElevation.text = str
			tvElevation.visibility = View.VISIBLE
		} else {
			tvElevation.visibility = View.GONE
		}

		// Re-measure the peek height once the new content is laid out.
		tvName.post { adjustPeekHeight() }
		// The pin button is refreshed on every bind, including rebinds from onWaypointUpdated.
		updatePinnedButton(wp)
	}

	/** Recomputes the sheet's peek height from the laid-out peek container. */
	private fun adjustPeekHeight() {
		// The posted call can run after the fragment has detached, when there is no context.
		val ctx = context ?: return
		// Does nothing while the sheet has no behavior attached.
		behavior?.peekHeight = getPeekHeightPx(ctx)
	}

	private fun showMoreMenu(context: Context, featureId: Long) {
		val popup = PopupMenu(context, btMore)
		val menu = popup.menu
		// All items share order 0, so they appear in the order added; each id selects a branch in
		// onMoreMenuItemClick.
		menu.add(0, 1, 0, R.string.edit)
		menu.add(0, 0, 0, R.string.details)
		menu.add(0, 6, 0, R.string.delete)
		menu.add(0, 3, 0, getString(R.string.open_in_geo_app))
		menu.add(0, 5, 0, getString(R.string.google_navigation))
		menu.add(0, 2, 0, R.string.waypoints)
		popup.setOnMenuItemClickListener { menuItem -> onMoreMenuItemClick(context, featureId, menuItem) }
		popup.show()
	}

	private fun onMoreMenuItemClick(context: Context, featureId: Long, menuItem: MenuItem): Boolean {
		// Returns true for handled ids and false for the rest, so the popup treats unknown ids as
		// unhandled.
		return when (menuItem.itemId) {
			0 -> {
				waypoint?.let { openDetails(it) }
				true
			}
			1 -> {
				openEditor()
				true
			}
			2 -> {
				startActivity(Intent(activity, V11MapWaypointsPreferenceActivity::class.java))
				true
			}
			3 -> {
				waypoint?.let { openInGeoApp(it, context) }
				true
			}
			4 -> {
				waypoint?.let { openInStreetView(it, context) }
				true
			}
			5 -> {
				waypoint?.let { openInGoogleNavigation(it, context) }
				true
			}
			6 -> {
				// Nothing is deleted here: the confirm dialog gets a title, an action code and an
				// Intent with the waypoint id under wpId as its returnData.
				val confirmDialog = ConfirmDialog()
				val args = Bundle()
				args.putString(
					"title",
					getString(R.string.delete_x_question, getString(R.string.waypoint))
				)
				args.putInt("action", 34543)
				val data = Intent()
				data.putExtra("wpId", featureId)
				args.putParcelable("returnData", data)
				confirmDialog.arguments = args
				DialogHelper.showDialog(activity, confirmDialog)
				true
			}
			else -> false
		}
	}

	private fun openDetails(wp: Waypoint) {
		activity?.let { a ->
			val i = Intent(context, WaypointDetailsActivity::class.java).apply {
				putExtra("wp.id", wp.id)
			}
			a.startActivity(i)
		}
		// The sheet hides even when there is no activity to start the details screen.
		hideSheet()
	}

	private fun openEditor() {
		val wp = waypoint ?: return
		activity?.let { a ->
			val i = Intent(context, EditWaypointActivity::class.java).apply {
				putExtra("wpId", wp.id)
			}
			a.startActivity(i)
		}
		hideSheet()
	}

	private fun startNavigation() {
		// Navigation needs a TileMapActivity host with a bound tracking service; otherwise the
		// sheet just hides.
		val wp = waypoint ?: return
		val act = requireActivity()
		if (act is TileMapActivity) {
			act.getTrackingService()?.let { binder ->
				TrackingLauncher.navigateToWaypoint(act, binder, wp)
			}
		}
		hideSheet()
		// Reruns the button logic so the label and action follow the service's current trackId.
		onServiceBound()
	}

	private fun routeToWaypoint(wp: Waypoint) {
		// The waypoint's name is passed as the destination label.
		navigateToDestination(wp, wp.name)
	}

	private fun updatePinnedButton(wp: Waypoint) {
		// hasChildren serves as the pinned state for both the selection and the label.
		btPinned.isSelected = wp.hasChildren
		btPinned.setText(if (wp.hasChildren) R.string.pinned else R.string.pin)
	}

	private fun onPinnedClick() {
		val wp = waypoint ?: return
		// The flag and button change at once, and the store write then runs on the IO dispatcher
		// in a new scope that is not tied to this fragment's lifecycle.
		wp.setHasChildren(!wp.hasChildren)
		updatePinnedButton(wp)
		CoroutineScope(Dispatchers.Main).launch {
			withContext(Dispatchers.IO) {
				wpMan.setPinned(wp)
			}
		}
	}

	private fun showItemsDialog() {
		val wp = waypoint ?: return
		val activity = requireActivity()
		// A one-element id list for this waypoint, passed with item type 0 to the picker.
		val entries = longArrayOf(wp.id)
		val frag = ItemPickerFragment()
		frag.arguments = Bundle().apply {
			putInt("dbItemType", 0)
			putLongArray("dbItemIDs", entries)
		}
		DialogHelper.showDialog(activity, frag)
		hideSheet()
	}

	private fun onIconClick(id: Long, context: Context) {
		// Checked again here as well as in the click listener; only the first photo opens, and an
		// empty photo list does nothing.
		if (!thumbReady) return
		val photos = wpMan.getPhotos(id)
		if (photos.isNotEmpty()) {
			val photo = photos.first()
			val file = File(photo.fPath)
			FileLoader.open(context, FileLoader.uriFor(context, file))
		}
	}

	private fun onCloseClick(activity: FragmentActivity, featureId: Long) {
		if (activity is TileMapActivity) {
			val wp = waypoint
			// Pinned waypoints stay on the map when the sheet closes; an unpinned one is removed,
			// and the overlay itself goes once its last waypoint is removed.
			if (wp != null && !wp.hasChildren) {
				val mapController = activity as MapController
				val overlayManager = mapController.getOverlayManager(-1)
				val layer = overlayManager?.getOverlay(2) as WaypointOverlay?
				if (layer != null) {
					layer.removeWaypoint(featureId)
					if (layer.waypointCount == 0) {
						overlayManager?.removeOverlay(2)
					}
				}
				(mapController.getMapView(-1) as ScreenTileMapView2).postRedraw()
			}
			// With a host that is not a TileMapActivity, the close button does nothing.
			closeSheet()
		}
	}

	// --- Listeners ------------------------------------------------------

	override fun onWaypointsChanged(type: ItemType, ids: LongArray) {
		// Any waypoint-list change closes the sheet, whatever the ids; isAdded skips the call once
		// the fragment is detached.
		if (type == ItemType.WAYPOINT && isAdded()) {
			closeSheet()
		}
	}

	override fun onWaypointUpdated(type: ItemType, ids: LongArray) {
		if (type == ItemType.WAYPOINT) {
			waypoint?.let { oldWp ->
				if (oldWp.id in ids) {
					// If the reload finds nothing, the old waypoint and its views stay as they
					// were.
					val updatedWp = wpMan.getWaypoint(oldWp.id)
					if (updatedWp != null) {
						context?.let {
							// Cancel any existing thumb load + rebind the new wp.
							waypointThumbProvider.cancel()
							bindWaypoint(it, updatedWp)
						}
						// The field is updated even when there is no context to rebind the views.
						waypoint = updatedWp
					}
				}
			}
		}
	}

	/** Called once the thumb provider has a bitmap ready — shows the photo
	 *  thumbnail in place of the map icon. */
	override fun onThumbnailLoaded(itemId: Long, bmp: android.graphics.Bitmap) {
		// The thumbnail can arrive after the sheet or its activity is gone, and in that case it is
		// dropped.
		if (!isAdded || !DeviceUtils.isActivityAlive(activity)) return
		ivIcon.setImageBitmap(bmp)
		thumbReady = true
		ErrorLog.logMessage("thumbReady")
	}

	// --- Coordinates ----------------------------------------------------

	private fun bindCoords(ctx: Context, wp: Waypoint) {
		val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
		if (sp.getBoolean("wp.coords", true)) {
			// Runs only when the coordinates row is enabled, and passes the feature check result
			// along with the waypoint's point and the plugin label.
			val isUsable = FeatureChecker.isEnabled(ctx)
			updateCoordsLabel(ctx, wp.point, tvCoordsPlugin, isUsable)
		}
	}
}
