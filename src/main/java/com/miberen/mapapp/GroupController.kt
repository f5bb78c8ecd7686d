/*
 * Shows live tracking values in a fixed set of layout views, one field type per view, and lets the
 * user swap which field each view shows. Values are copied from the TrackingService binder into
 * private fields by refreshTrackingState, then each view is formatted by its field id through
 * updateViewValue and updateValue. viewsByType and fieldIds hold the current assignment in layout
 * order. setConfig, replaceFieldType and resetToDefaults change that assignment, reusing a view
 * when its class fits or swapping it in the parent layout. The per-layout order is saved in
 * SharedPreferences keyed by the config's layoutKey.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.location.LocationProvider
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import commons.CommonStrings

import app.bulkdownload.RouteDatabase

import geo.AltitudeInfo
import geo.Orientation

import app.util.ArcAngles
import app.util.BitFlags
import app.util.DistanceFormatter
import app.util.ErrorLog
import util.GeoCalculator
import com.miberen.mapapp.GeoResult
import app.util.LocationProvider2
import util.LocationTextFormatter
import app.util.SunTimes
import app.util.UnitFormatter
import app.util.toUserMessage

import widgets.WidgetIds
import widgets.WidgetStrings

import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CompassView
import com.miberen.mapapp.views.LabeledValueView
import com.miberen.mapapp.views.SpeedView
import com.miberen.mapapp.views.ValueView

import java.util.Collections

import kotlin.math.roundToInt

/**
 * Owns the mapping between field ids and views for one DefaultFieldsSet, and listens for
 * context-menu creation and for preference changes.
 */
class GroupController(
    ctx: Context,
    inflater: LayoutInflater,
    private var config: DefaultFieldsSet,
    private val clickListener: View.OnClickListener?
) :
    View.OnCreateContextMenuListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The application context is kept so the controller does not hold on to the Context passed in
     * for the whole of its life.
     */
    private val appContext: Context = ctx.applicationContext

    /** Local internal state copied and updated from TrackingService. */
    private var trackingService: TrackingService.TrackingBinder? = null
    /**
     * Raw state bits from the binder; refreshTrackingState tests them for the destination and
     * track masks, and updateCompassView applies orientation only while they are non-zero.
     */
    private var sensorFlags: Int = 0
    private var currentSpeed = 0f
    private var targetSpeed = 0f
    private var altitude = 0.0
    private var bearing = 0f
    private var orientation: Orientation? = null
    private var averageSpeed = 0f
    private var heading = 0f
    private var climbRate = 0f
    private var declination = 0f
    private var gpsInfo: AltitudeInfo? = null
    private var location: Location? = null
    /**
     * A value of -1 makes field 10 show "--".
     */
    private var lastFixTime = 0L
    /**
     * Field 58 shows "--" unless this is greater than zero.
     */
    private var lastRouteTime = 0L
    /**
     * Set from the sensor flags on each refresh; the distance, course, label and ETA values below
     * are only refreshed while it is true, so they keep old values otherwise.
     */
    private var hasDestination = false
    /**
     * Only reassigned while hasDestination is true, so it keeps its last value after the
     * destination flag clears.
     */
    private var hasTrack = false
    private var distanceToDest = 0.0
    private var courseToDest = 0f
    private var trackName: String? = null
    /**
     * Set together with hasDestination in refreshTrackingState; updateCompassView relies on it
     * being non-null whenever hasDestination is true.
     */
    private var distanceLabel: DistanceFormatter? = null
    private var elevation = 0.0
    private var maxElevation = 0.0
    private var etaInfo: TrackOptions? = null
    private var power = 0f
    private var calories = 0f
    private var gpsStatus: Int = 0
    private var satelliteCount = 0

    /** Flag if the field order has been altered. */
    private var dirty = false

    /** Class used to assign the views to the individual info fields. */
    private val viewFactory = ViewFactory(inflater)

    /** Flags used for the location state. */
    private var hasFix = false
    /**
     * Copied from the location at the end of updateLocationState when a fix exists.
     */
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0

    /** The coordinate format as defined in the Settings. */
    private var coordFormatPref = "pref_def_coords_latlon"

    /** The coordinate reference as defined in the Settings. */
    private var coordRefPref = "epsg:4326"

    /** The currently used coordinate formatter. */
    private var coordFormat: CoordProvider? = null

    /** The sun times for the last known location. */
    private var sunTimes: SunTimes? = null

    /**
     * Converter reused by setGeoInfo; it writes into the shared geoResult, so both are used
     * together.
     */
    private val geoCalc = GeoCalculator()

    /**
     * Formats field 41; values are separated by a single space.
     */
    private val coordFormatter = LocationTextFormatter().apply { setSeparator(" ") }

    /**
     * Output holder filled by geoCalc.convert and read immediately afterwards in setGeoInfo.
     */
    private val geoResult = GeoResult()

    /** Map views by view-type. */
    private var viewsByType = LinkedHashMap<Int, View>()

    /** Map ViewType by View. */
    private val viewTags = HashMap<View, Int>()

    /** List with the field-ids as per user layout. */
    private val fieldIds = ArrayList<Int>()

    /** Currently tracked trackId. */
    private var trackId = -1L

    /** Last known trackId. */
    private var lastTrackId = -1L

    /** Value formatter per view. */
    private val viewFormats = HashMap<View, DistanceFormatter>()

    /** Lazily created transformer instance. */
    private val units: Proj4Transformer by lazy {
        // Created on first access only, which happens in updateUnitText for the listed projection
        // field ids.
        Proj4Transformer.getInstance()
    }

    /** Map of raw value formatters. */
    private val formatters = HashMap<Int, CoordProvider>()

    /** The entries for the menu groups. */
    private var groupsCache: ArrayList<FieldGroup>? = null

    /** Whether the cached menu groups were built for the enabled fields only. */
    private var groupsCacheFiltered = false

    /** Cached field lists of the menu groups. */
    private var routeFieldIds: ArrayList<Int>? = null
    /**
     * These caches are returned by filterFields only when non-null and no enabled-field filter is
     * given.
     */
    private var positionFieldIds: ArrayList<Int>? = null
    private var speedFieldIds: ArrayList<Int>? = null
    private var timeFieldIds: ArrayList<Int>? = null

    /** Field IDs available in this application. */
    private val enabledFieldIds: ArrayList<Int> = arrayListOf(
        1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 34, 19,
        18, 50, 51, 52, 71
    )

    /** Field IDs whose values can be reset. */
    private val bearingFieldIds: List<Int> = listOf(2, 3, 4)

    /**
     * Order matters here: preferences must be read before assignViews, because updateView for
     * field 23 builds the coordinate formatter from coordFormatPref and coordRefPref.
     */
    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // A null stored value falls back to the field's initial default.
        coordFormatPref = prefs.getString("pref_def_coord_format", coordFormatPref) ?: coordFormatPref
        coordRefPref = prefs.getString("pref_def_coord_ref", coordRefPref) ?: coordRefPref
        prefs.registerOnSharedPreferenceChangeListener(this)

        // Extra ids from the settings are appended to the enabled list without removing
        // duplicates.
        MapSettings.getSpecifics(ctx).getExtraFieldIds()?.apply {
            if (this.isNotEmpty()) {
                enabledFieldIds.addAll(this)
            }
        }

        // Field ids come from the saved order for this layout, or from the config's defaults when
        // nothing was saved.
        fieldIds.clear()
        fieldIds.addAll(loadFieldIds(config))
        assignViews(config.views, fieldIds)

        // Every assigned view gets its default label, unit and placeholder text, and the shared
        // click listener.
        viewsByType.keys.forEach { type ->
            viewsByType[type]?.apply {
                updateView(this, type)
                bindClickListener(this)
            } ?: ErrorLog.logMessage("No view found for type $type !!!")
        }
    }

    /**
     * Rebuilds coordFormat from both current preferences on every call, then shows the formatter's
     * CRS name as the unit; setCoordinateText depends on this having run first.
     */
    private fun applyCoordUnit(c: ValueView) {
        coordFormat = CoordFormatter.createFormatterFor(appContext, coordFormatPref, coordRefPref)
        coordFormat?.getCrsName(appContext)?.also { unit ->
            c.unitView?.text = unit
        }

    }

    /**
     * Show the unit (and/or EPSG code) in the [ValueView] instance for the given `fieldId`.
     *
     * @param c [ValueView] instance.
     * @param fieldId The field ID.
     */
    private fun updateUnitText(c: ValueView, fieldId: Int) {
        // Caches a DecimalFormatter per field id in formatters; setNmeaText later reads that map
        // and shows "--" for ids that were never cached here.
        units.preload(fieldId)
        if (!formatters.containsKey(fieldId)) {
            formatters[fieldId] = CoordFormatter.DecimalFormatter(appContext, fieldId)
        }

        // Builds the unit text as units, then "/" and "epsg:" plus the code string; if the code
        // string is null the datum name is used instead. For units "m" and a datum name "D" with
        // no code, the text is "m/D".
        val sb = StringBuilder()
        units.getUnitsForCode(fieldId)?.apply { sb.append(this) }
        units.codeToString(fieldId)?.apply {
            if (sb.isNotEmpty()) {
                sb.append("/")
            }
            sb.append("epsg:").append(this)
        } ?: units.getDatumNameForCode(fieldId)?.apply {
            if (sb.isNotEmpty()) {
                sb.append("/")
            }
            sb.append(this)
        }
        c.unitView?.text = sb.toString()
    }

    /**
     * Reads the last known location from LocationProvider2 and passes it on, so a cached SunTimes
     * can exist before the tracking service delivers a fix.
     */
    private fun getLastFix(): SunTimes? {
        val fix = LocationProvider2.getLastKnownLocation(appContext)
        return fix?.let { getLocationFix(it) }
    }

    /**
     * Creates SunTimes only once, from the first non-null location; later calls return the cached
     * instance even when the location has moved.
     */
    private fun getLocationFix(fix: Location?): SunTimes? {
        if (sunTimes == null && fix != null) {
            sunTimes = SunTimes(fix)
        }
        return sunTimes
    }

    /**
     * Update the different views with their default values.
     *
     * @param v Instance.
     * @param fieldId The field ID.
     */
    private fun updateView(v: View, fieldId: Int) {
        // Synchronized on the view so a reset does not interleave with other code locking the same
        // view.
        synchronized(v) {
            when (v) {
                is SpeedView -> {
                    v.setUnitLabel(
                        UnitFormatter.formatSpeedDefault(0.0, viewFormats[v])
                            .format(appContext)
                    )
                }
                else -> {
                    // Both checks run independently, so a view matching both types gets its label
                    // and its value view reset.
                    if (v is LabeledValueView) {
                        updateLabeledView(v, fieldId)
                    }
                    if (v is ValueView) {
                        updateValueView(v, fieldId)
                    }
                }
            }
        }
    }

    /**
     * Looks up the view's field id and checks whether a reset entry is offered for it; an unknown
     * view yields -1, which is never in the list.
     */
    private fun isOptionalView(v: View) = isOptionalType(indexOfView(v))

    /**
     * Offers every enabled field id not currently shown, sorted by label, and replaces the view's
     * field with the chosen one; the dialog closes on the first tap.
     */
    private fun showChangeDialog(v: View, item: MenuItem): Boolean {
        val ctx: Context = v.context
        val builder = AlertDialog.Builder(ctx)
        val id = indexOfView(v)
        builder.setTitle(ctx.getString(AppStrings.changeFieldTitle, FieldLabels.getLabel(ctx, id)))
        val unUsedIds = getUnusedFieldIds()
        val labelList = ArrayList<LabeledField>()
        labelList.addAll(FieldLabels.buildLabels(ctx, unUsedIds))
        Collections.sort(labelList, LabelComparator())
        val items = labelList.map { it.label }

        // No item is preselected, because -1 is passed as the checked index.
        builder.setSingleChoiceItems(items.toTypedArray(), -1)
        { d, which ->
            val selectedFieldId = labelList[which].fieldId
            replaceFieldType(id, selectedFieldId)
            d.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
        return true
    }

    /**
     * Delegates to performMenuAction with the view's field id; the returned true marks the menu
     * click as handled.
     */
    private fun onResetSelected(v: View, item: MenuItem): Boolean {
        onViewMenuAction(v)
        return true
    }

    /**
     * Does nothing when no listener was given; otherwise the view must contain an ImageButton with
     * the fieldButton id.
     */
    private fun bindClickListener(v: View) {
        val clickListener = clickListener ?: return

        v.findViewById<ImageButton>(WidgetIds.fieldButton).setOnClickListener(clickListener)
    }

    /**
     * Synchronized on the controller, like the methods that change the field assignment.
     */
    @Synchronized
    private fun replaceView(toRemove: View, newChild: View) {
        // The old view must already be attached to a ViewGroup, otherwise the cast fails.
        val parent = toRemove.parent as ViewGroup
        val i = parent.indexOfChild(toRemove)

        // The new view takes over the id, background and layout params, and is added at the old
        // index before the old one is removed, so its place in the layout is unchanged.
        newChild.id = toRemove.id
        newChild.background = toRemove.background
        parent.addView(newChild, i, toRemove.layoutParams)
        parent.removeView(toRemove)
        bindClickListener(newChild)

        // Keeps config.views in step with the layout, so later calls to assignViews or
        // resetToDefaults see the new view; views not in the list are only swapped in the layout.
        synchronized(config.views) {
            // update the config as well
            val viewIdx = config.views.indexOf(toRemove)
            if (viewIdx != -1) {
                config.views.removeAt(viewIdx)
                config.views.add(viewIdx, newChild)
            }
        }
    }

    /**
     * Resolves the view back to its field id before running the action.
     */
    private fun onViewMenuAction(v: View) {
        val viewType = indexOfView(v)
        performMenuAction(viewType)
    }

    /**
     * Showing the `text` in the bottom-left `TextView` if available in the [ValueView] instance.
     *
     * @param c [ValueView] instance.
     * @param text The text.
     */
    private fun setBottomLeftText(c: ValueView, text: String = "") {
        (c.bottomLeftIconView as? TextView)?.let {
            // The text is only set when the bottom-left view is a TextView; the empty default
            // clears it.
            it.text = text
        }
    }

    /**
     * Show the 'Provider' for the location in the BottomLeftTextView.
     *
     * @param c [ValueView] instance.
     * @param location The location.
     */
    private fun setProviderText(c: ValueView, location: Location) {
        // The provider name is passed through Messages for display.
        setBottomLeftText(c, Messages.getString(location.provider))
    }

    /**
     * Update the value of the view for the `type`.
     *
     * @param type One of the views defined in the custom layouts. If this is not defined in here
     * it will do nothing.
     */
    private fun updateValue(type: Int, c: ValueView) {
        // Placeholder shown when a value is missing or not valid.
        val na = "--"
        when (type) {
            1 -> c.setValue(
                UnitFormatter.formatSpeed(
                    currentSpeed.toDouble(),
                    false,
                    true,
                    viewFormats[c]
                )
            )

            // A target speed of zero or below shows the placeholder instead of a formatted speed.
            2 -> if (targetSpeed > 0f) {
                c.setValue(
                    UnitFormatter.formatSpeed(
                        targetSpeed.toDouble(),
                        false,
                        true,
                        viewFormats[c]
                    )
                )
            } else {
                c.setValue(na)
            }
            3 -> c.setValue(
                UnitFormatter.formatSpeedDefault(
                    altitude,
                    viewFormats[c]
                )
            )
            4 -> c.setValue(
                UnitFormatter.formatDistanceDefault(
                    averageSpeed.toDouble(),
                    viewFormats[c]
                )
            )
            // Fields that test hasFix leave the view's previous text untouched when there is no
            // location.
            7 -> if (hasFix) {
                location?.also { loc ->
                    c.setValue(UnitFormatter.formatPlusMinus(loc.accuracy, viewFormats[c]))
                    setProviderText(c, loc)
                } ?: run {
                    c.setValue(na)
                    setBottomLeftText(c)
                }
            }
            8 -> if (hasFix) {
                gpsInfo?.also { gpsI ->
                    val refSystemLabel = gpsI.refSystem.getLabel(appContext)
                    c.setValue(
                        UnitFormatter.formatElevation(
                            gpsI.altitude,
                            viewFormats[c]
                        )
                    )
                    setBottomLeftText(
                        c,
                        Messages.getString(location?.provider) + "/" + refSystemLabel
                    )
                } ?: run {
                    c.setValue(na)
                    setBottomLeftText(c)
                }
            }
            // Shows the bearing as a compass point; field 28 shows the same bearing value in
            // formatBearing's format.
            9 -> c.setValue(
                UnitFormatter.toCompassPoint(
                    bearing
                )
            )
            10 ->
                if (lastFixTime != -1L) {
                    c.setValue(
                        UnitFormatter.formatHhMmSs(
                            lastFixTime,
                            viewFormats[c]
                        )
                    )
                } else {
                    c.setValue(na)
                }
            12 -> c.setValue(trackName ?: na)
            14 ->
                distanceLabel?.also { label ->
                    c.setValue(label)
                } ?: run {
                    c.setValue(na)
                }
            // When the formatter reports degrees, the degree-specific text is used; any other unit
            // sets the formatted value directly.
            15 -> {
                val bearingToDest = UnitFormatter.formatDirection(
                    courseToDest,
                    viewFormats[c]
                )
                if (bearingToDest.unit == DistanceFormatter.ShareOption.DEGREES) {
                    c.setValue(bearingToDest.formatDegrees(appContext))
                } else {
                    c.setValue(bearingToDest)
                }
            }
            21 -> c.setValue(
                UnitFormatter.formatAcceleration(declination, viewFormats[c])
            )
            23 -> {
                if (hasFix) setCoordinateText(c)
            }
            24 -> {
                val heading = UnitFormatter.formatDistanceDefault(
                    heading.toDouble(),
                    viewFormats[c]
                )
                c.setValue(heading)
            }
            26 -> {
                c.setValue(UnitFormatter.formatSpeedDefault(climbRate.toDouble(), viewFormats[c]))
            }
            28 -> c.setValue(UnitFormatter.formatBearing(bearing))
            32 -> {
                c.setValue(UnitFormatter.formatDistanceWith(elevation, false, viewFormats[c]))
            }
            33 ->
                location?.also { loc ->
                    val age = Math.max(System.currentTimeMillis() - loc.time, 0L)
                    c.setValue(UnitFormatter.formatHhMmSs(age, viewFormats[c]))
                    setBottomLeftText(c, Messages.getString(loc.provider))
                } ?: run {
                    c.setValue(na)
                    setBottomLeftText(c)
                }
            34 ->
                c.setValue(
                    UnitFormatter.formatDistanceWith(
                        maxElevation,
                        false,
                        viewFormats[c]
                    )
                )
            40 -> {
                if (hasFix) setGeoInfo(c)
            }
            41 -> {
                if (hasFix) setGeoSummary(c)
            }
            // Makes sure SunTimes exists; when no location has been seen yet the view stays
            // unchanged.
            50 -> {
                getLocationFix(location)
                sunTimes?.apply {
                    c.setValue(formatSunrise())
                }
            }
            51 -> {
                getLocationFix(location)
                sunTimes?.apply {
                    c.setValue(formatSunset())
                }
            }
            52 -> {
                getLocationFix(location)
                sunTimes?.apply {
                    setFixText(c, this)
                }
            }
            56 -> {
                etaInfo?.also { eta ->
                    if (eta.enabled) {
                        c.setValue(UnitFormatter.formatTime(eta.minTime, viewFormats[c]))
                        val bottomLeftLabel = if (eta.sortMode == TrackOptions.SortMode.TimeDelta) {
                            "\u0394"
                        } else {
                            ""
                        }
                        setBottomLeftText(c, bottomLeftLabel)
                    } else {
                        c.setValue(na)
                    }
                } ?: c.setValue(na)
            }
            // Same rules as field 56, but the value is the max time formatted as hours, minutes
            // and seconds.
            57 -> {
                etaInfo?.also { eta ->
                    if (eta.enabled) {
                        c.setValue(UnitFormatter.formatHhMmSs(eta.maxTime, viewFormats[c]))
                        val bottomLeftLabel = if (eta.sortMode == TrackOptions.SortMode.TimeDelta) {
                            "\u0394"
                        } else {
                            ""
                        }
                        setBottomLeftText(c, bottomLeftLabel)
                    } else {
                        c.setValue(na)
                    }
                } ?: c.setValue(na)

            }
            58 -> {
                if (lastRouteTime > 0L) {
                    c.setValue(
                        UnitFormatter.formatHhMmSs(
                            lastRouteTime,
                            viewFormats[c]
                        )
                    )
                } else {
                    c.setValue(na)
                }
            }
            // Rounded to the nearest whole number; 12.5 shows as "13".
            60 -> {
                c.setValue(power.roundToInt().toString())
            }
            61 -> {
                c.setValue(calories.roundToInt().toString())
            }
            62 -> {
                c.setValue(getGpsStatusText(gpsStatus))
            }
            63 -> {
                c.setValue(satelliteCount.toString())
            }
            70 -> {
                c.setValue(
                    UnitFormatter.formatTime(
                        System.currentTimeMillis(),
                        viewFormats[c]
                    )
                )
            }
            71 -> {
                location?.also {
                    c.setValue(UnitFormatter.formatTime(it.time, viewFormats[c]))
                } ?: c.setValue(na)
            }
            // These ids share the NMEA-style multi-line text and need a formatter cached by
            // updateUnitText.
            2193,
            2263,
            3006,
            3347,
            3348,
            4283,
            25830,
            25831,
            25832,
            27700,
            28992,
            100000 -> {
                if (hasFix) setNmeaText(c, type)
            }
            else -> {
            }
        }
    }

    /**
     * Maps the three provider states to fixed English text; any other value uses the localized
     * not-available string.
     */
    private fun getGpsStatusText(status: Int): String {
        return when (status) {
            LocationProvider.AVAILABLE -> "Available"
            LocationProvider.OUT_OF_SERVICE -> "Out of service"
            LocationProvider.TEMPORARILY_UNAVAILABLE -> "Unavailable"
            else -> appContext.getString(CommonStrings.notAvailable)
        }
    }

    /**
     * Update the value of the given view for the field type.
     */
    protected fun updateViewValue(type: Int, v: View) {
        // A plain ValueView gets formatted text; labeled views forward to their inner compass,
        // speed or profile view; other views are only redrawn.
        when (v) {
            is ValueView -> updateValue(type, v)
            is LabeledValueView -> {
                val valueView = v.valueView
                when (valueView) {
                    is CompassView -> updateCompassView(valueView)
                    is SpeedView -> updateSpeedView(valueView)
                    is ElevationProfileView -> updateElevationView(valueView)
                }
            }
            is SpeedView -> updateSpeedView(v)
            is CompassView -> updateCompassView(v)
            else -> v.invalidate()
        }
    }

    /**
     * Loads track points only when a different, valid track id appears while a track exists; on
     * that call the cursor is not moved.
     */
    private fun updateElevationView(elevationView: ElevationProfileView) {
        if (hasTrack && trackId != -1L && trackId != lastTrackId) {
            lastTrackId = trackId
            val db: RouteDatabase = RouteDatabase.getInstance(appContext)
            // The route must exist in RouteDatabase for this id, or the non-null assertion throws.
            val track = db.getRoute(trackId)!!
            if (track.cached) {
                // Routes with avoidTolls set use the contour points; others use the plain route
                // points.
                val trackPoints = if (track.avoidTolls) {
                    db.getContourPoints(trackId)
                } else {
                    db.getRoutePoints(trackId)
                }
                trackPoints?.also { elevationView.setData(it, null) }
            }
        } else {
            // For the same track, only the cursor is moved to maxElevation and the view redrawn.
            elevationView.showCursorAt(appContext, maxElevation)
            elevationView.invalidate()
        }
    }

    private fun updateCompassView(c: CompassView) {
        if (hasDestination) {
            c.setCourseToDestination(courseToDest)
            // Safe only because refreshTrackingState sets distanceLabel in the same branch that
            // sets hasDestination.
            c.setDistanceLabel(distanceLabel!!)
            c.setDestinationVisible(true)
        } else {
            c.setDestinationVisible(false)
            (c as View).invalidate()
        }

        // External orientation is applied only to a compass without its own and while sensor flags
        // are set; a running animation is left to redraw itself.
        if (!c.hasOwnOrientation() && sensorFlags != 0) {
            orientation?.apply {
                c.setOrientation(this)
                if (!c.isAnimating()) {
                    (c as View).invalidate()
                }
            }
        }
    }

    /**
     * Converts the raw speed before passing it to the gauge.
     */
    private fun updateSpeedView(c: SpeedView) {
        c.setSpeed(UnitFormatter.convertSpeed(currentSpeed.toDouble()))
        c.invalidate()
    }

    /**
     * Refresh the values of all views.
     *
     * @param fieldId The field-ID.
     */
    fun onFieldValueChanged(fieldId: Int) {
        // The field id is not used; every view is refreshed.
        updateLocationState()
    }

    /**
     * Set the new config layout.
     *
     * @param config The new config.
     */
    @Synchronized
    fun setConfig(config: DefaultFieldsSet) {
        // The new config must yield exactly as many field ids as there are assigned views,
        // otherwise this throws before changing anything.
        val newFieldIds = loadFieldIds(config)

        val viewKeys = viewsByType.keys
        if (viewKeys.size != newFieldIds.size) {
            throw IllegalArgumentException(
                "The given configuration does not have the same amount of views (${viewKeys.size} != ${newFieldIds.size})!"
            )
        }

        // Saves the old order under the old layout key, since this.config still points at the old
        // config here.
        if (config.layoutKey != this.config.layoutKey) {
            saveFieldOrder()
        }

        // Walks positions in order: each old view is taken out by its old id and either kept,
        // reused for the new id when its class matches, or replaced by a new view from
        // viewFactory.
        val num = newFieldIds.size
        val map = LinkedHashMap<Int, View>()
        for (i in 0 until num) {
            val idA = fieldIds[i]
            val idB = newFieldIds[i]
            val nextView = viewsByType.remove(idA)

            if (idA != idB) {
                val neededViewClass = viewFactory.getViewClass(idB)
                // The view for the old id is expected to exist; a class match lets it show the new
                // field without rebuilding the layout.
                if (nextView!!.javaClass == neededViewClass) { // the existing view can show the new type
                    map[idB] = nextView
                    updateView(nextView, idB)
                } else {
                    val replacement = viewFactory.createView(appContext, idB)
                    replaceView(nextView, replacement)
                    map[idB] = replacement
                    updateView(replacement, idB)
                }
            } else {
                // An unchanged id keeps its view; a missing view leaves that position without an
                // entry.
                if (nextView != null) {
                    map[idB] = nextView
                }
            }
        }
        fieldIds.clear()
        fieldIds.addAll(newFieldIds)
        viewsByType = map

        this.config = config
        // The assignment now matches the config's stored or default order, so there is nothing
        // unsaved.
        dirty = false
    }

    /**
     * Until this is set, refreshTrackingState and performMenuAction do nothing.
     */
    fun setService(service: TrackingService.TrackingBinder) {
        trackingService = service
    }

    /**
     * Writes the order only after it was changed; the ids are joined with ";" and no trailing
     * separator, so [1, 3, 22] becomes "1;3;22".
     */
    fun saveFieldOrder() {
        if (dirty) {
            val prefs = getPrefs(config)

            val sb = StringBuilder()
            val num = fieldIds.size
            val iter = fieldIds.iterator()
            var i = 0
            while (iter.hasNext()) {
                sb.append(iter.next().toString())
                if (i++ < num - 1) {
                    sb.append(";")
                }
            }

            // Stored under "tm_fields" in the preferences file named by the current layoutKey,
            // which loadFieldIds reads back.
            prefs.edit {
                this.putString("tm_fields", sb.toString())
            }
            dirty = false
        }
    }

    /**
     * Sorts by plain String comparison, which orders by character code, so "Zeta" comes before
     * "alpha".
     */
    private class LabelComparator : Comparator<LabeledField> {
        override fun compare(lt1: LabeledField, lt2: LabeledField) = lt1.label.compareTo(lt2.label)
    }

    /**
     * Splits on ";" and drops trailing empty pieces, so "3;1;" gives [3, 1]; null or empty input
     * gives an empty list, and a non-numeric piece throws NumberFormatException here.
     */
    private fun parseFieldList(fieldsRaw: String?): ArrayList<Int> {
        val result = ArrayList<Int>()
        fieldsRaw?.also { raw ->
            if (raw.isNotEmpty()) {
                val list1 = raw.split(";".toRegex())
                val list = list1.dropLastWhile { it.isEmpty() }
                for (toInt in list.toTypedArray()) {
                    result.add(toInt.toInt())
                }
            }
        }
        return result
    }

    /**
     * Each layout has its own private preferences file, named by its layoutKey.
     */
    private fun getPrefs(fields: DefaultFieldsSet): SharedPreferences {
        return appContext.getSharedPreferences(fields.layoutKey, Context.MODE_PRIVATE)
    }

    private fun loadFieldIds(fields: DefaultFieldsSet): ArrayList<Int> {
        val prefs = getPrefs(fields)
        // Without a saved order the config's default list itself is returned; callers copy it with
        // addAll.
        val fieldsRaw = prefs.getString("tm_fields", null) ?: return fields.defaultFields

        return parseFieldList(fieldsRaw)
    }

    /**
     * Assign the given field types to the given views, replacing views that can not show the type.
     */
    private fun assignViews(views: ArrayList<View>, ids: ArrayList<Int>) {
        // Only the first min(views, ids) positions are assigned; extra ids or views are ignored.
        viewsByType.clear()
        val num = Math.min(views.size, ids.size)
        for (i in 0 until num) {
            val type = ids[i]
            var view = views[i]
            // A view whose class cannot show the type is replaced both in the views list and in
            // the layout.
            if (viewFactory.getViewClass(type) != view.javaClass) {
                val replacement = viewFactory.createView(appContext, type)
                views[i] = replacement
                replaceView(view, replacement)
                view = replacement
            }
            viewsByType[type] = view
            // Every assigned view gets a new formatter, which replaces any formatter held under
            // the same view.
            viewFormats[view] = DistanceFormatter()
        }
    }

    fun getConfig(): DefaultFieldsSet {
        return config
    }

    fun getViewFactory(): ViewFactory = viewFactory

    /**
     * Whether the values of the given field type can be reset.
     */
    fun isOptionalType(fieldId: Int): Boolean = bearingFieldIds.contains(fieldId)

    /**
     * Associate the given `type` to the `view`.
     *
     * @param view The view.
     * @param type The field type.
     */
    fun setViewType(view: View, type: Int) {
        // viewTags holds extra views outside the main layout; updateLocationState refreshes them
        // along with the main views.
        synchronized(viewTags) {
            viewTags.put(view, type)
        }
    }

    /**
     * Remove the type-association for the given `view`.
     *
     * @param view The view.
     */
    fun removeViewTag(view: View) {
        synchronized(viewTags) {
            viewTags.remove(view)
        }
    }

    /**
     * Get all the field-IDs that are available in this application.
     *
     * @return Collection with all available field-IDs.
     */
    fun getAvailableFieldIds(): Collection<Int> = Collections.unmodifiableCollection(enabledFieldIds)

    /**
     * Returns the field id of the view rather than a position, by scanning the map; -1 when the
     * view is not assigned.
     */
    fun indexOfView(view: View): Int {
        viewsByType.forEach { (t, v) ->
            if (v == view) return t
        }
        return -1
    }

    /**
     * Available field-IDs that are not shown by any view.
     */
    private fun getUnusedFieldIds(): ArrayList<Int> {
        // Keeps the order of enabledFieldIds, and a duplicate id in that list appears twice.
        val result = ArrayList<Int>()
        val usedIds = viewsByType.keys
        for (fieldId in enabledFieldIds) {
            if (!usedIds.contains(fieldId)) {
                result.add(fieldId)
            }
        }
        return result
    }

    /**
     * Synchronized with setConfig and resetToDefaults so the id list and the view map change
     * together.
     */
    @Synchronized
    fun replaceFieldType(existingType: Int, newType: Int) {
        // Choosing the current type changes nothing and is not marked dirty.
        if (existingType == newType) return
        val pos: Int = fieldIds.indexOf(existingType)
        if (pos != -1) {
            // The new id takes the old one's place in fieldIds, so saveFieldOrder stores it at the
            // same position.
            fieldIds[pos] = newType
            val replacedView = viewsByType.remove(existingType)
            if (replacedView != null) {
                val neededViewClass = viewFactory.getViewClass(newType)
                if (replacedView::class.java == neededViewClass) { // the existing view can show the new type
                    viewsByType[newType] = replacedView
                    updateView(replacedView, newType)
                } else {
                    val v = viewFactory.createView(appContext, newType)
                    replaceView(replacedView, v)
                    viewsByType[newType] = v
                    updateView(v, newType)
                }
            } else {
                ErrorLog.logMessage("the used view was null !!!")
            }
        }
        // Runs even when existingType was not found; the refresh and the dirty flag still apply.
        updateLocationState()
        dirty = true
    }

    fun performMenuAction(viewType: Int) {
        // Reset requests go to the binder; without a service this is a no-op, and fields other
        // than 2, 3 and 4 do nothing.
        trackingService?.apply {
            try {
                when (viewType) {
                    2 -> resetTrackValues(2)
                    3 -> resetTrackValues(4)
                    4 -> resetTrackValues(1)
                    else -> {}
                }
            } catch (e: RemoteException) {
                ErrorLog.logException(e)
            }
        }
    }

    /**
     * Show the default fields of the current config again.
     */
    @Synchronized
    fun resetToDefaults() {
        val views = config.views
        val defaultIds = config.defaultFields
        // Defaults are applied only when there are at least as many as views; fieldIds then holds
        // every default while only the first views.size ids get views.
        if (defaultIds.isNotEmpty() && defaultIds.size >= views.size) {
            fieldIds.clear()
            fieldIds.addAll(defaultIds)
            assignViews(views, defaultIds)
            viewsByType.forEach { (type, v) ->
                updateView(v, type)
            }
            // Marked dirty so the next saveFieldOrder replaces the stored order with the defaults.
            dirty = true
        }
    }

    /**
     * Copies state from the binder, then formats every assigned view and every tagged view from
     * that copy.
     */
    fun updateLocationState() {
        refreshTrackingState()

        val location = this.location

        // A fix is assumed whenever the binder returned any location.
        hasFix = location != null

        // update the standard views
        viewsByType.forEach { (t, v) ->
            try {
                updateViewValue(t, v)
            } catch (e: RemoteException) {
                ErrorLog.logException(e)
            }
        }
        if (viewTags.isNotEmpty()) {
            // Destructuring here yields the view as t and the field id as v, matching viewTags'
            // key and value.
            viewTags.forEach { (t, v) ->
                try {
                    updateViewValue(v, t)
                } catch (e: RemoteException) {
                    ErrorLog.logException(e)
                }
            }
        }
        if (location != null && hasFix) {
            lastLongitude = location.longitude
            lastLatitude = location.latitude
        }
    }

    /**
     * Refresh the internal cached instance variables from the TrackingBinder.
     */
    private fun refreshTrackingState() {
        // A RemoteException stops the copy partway, leaving the remaining fields at their previous
        // values.
        try {
            trackingService?.apply {
                sensorFlags = state
                currentSpeed = getCurrentSpeed()
                targetSpeed = getAverageSpeed()
                this@GroupController.altitude = getSpeedMax()
                climbRate = getSpeedMaxRecent()
                gpsInfo = getAltitude()
                bearing = getGpsBearing()
                orientation = getOrientation()
                averageSpeed = getLength()
                heading = getDistanceTrack().toFloat()
                declination = getAcceleration()
                location = getCurrentLocation()
                lastFixTime = getElapsedTime()
                lastRouteTime = getTrackTime()

                // Destination values are read only when this mask test passes; the track id and
                // remaining distance need the narrower track mask as well.
                hasDestination = BitFlags.hasFlag(sensorFlags, 3584)
                if (hasDestination) {
                    distanceToDest = getDistanceToTarget()
                    courseToDest = getBearingToTarget()
                    trackName = getRouteName()
                    // Built without a per-view formatter, so it uses the default distance format.
                    distanceLabel = UnitFormatter.formatDistanceWith(distanceToDest, false, null)
                    elevation = getDistanceTravelled()
                    etaInfo = getStatsCollector()

                    hasTrack = BitFlags.hasFlag(sensorFlags, 3072)
                    if (hasTrack) {
                        this@GroupController.trackId = getRouteId()
                        maxElevation = getRemainingDistance()
                    }
                }
            }
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    fun getMenuGroups(ctx: Context, onlyEnabled: Boolean): ArrayList<FieldGroup> {
        // An unfiltered list is reused only when the previous build was also unfiltered; any
        // filtered request always rebuilds.
        if (groupsCache == null || onlyEnabled || groupsCacheFiltered) {
            groupsCache = ArrayList()
            groupsCacheFiltered = onlyEnabled

            // With filtering, the ids currently shown are passed in and filterFields drops them,
            // so each group lists only fields not yet on screen.
            val enabledKeys = if (onlyEnabled) getEnabledKeys() else null

            addGroup(ctx.getString(AppStrings.groupRoute), getRouteFields(enabledKeys))

            addGroup(ctx.getString(AppStrings.groupSpeed), getSpeedFields(enabledKeys))

            addGroup(
                ctx.getString(AppStrings.groupTime) + " / " + ctx.getString(CommonStrings.route),
                getTimeFields(enabledKeys)
            )

            addGroup(ctx.getString(AppStrings.groupPosition), getPositionFields(enabledKeys))
        }
        // Never null here, since the branch above assigns it whenever it was null.
        return groupsCache!!
    }

    class FieldGroup(val name: String, val tmFields: ArrayList<LabeledField>)

    /**
     * Groups with no remaining fields are left out; the others are sorted by label.
     */
    private fun addGroup(title: String, fieldIds: ArrayList<Int>) {
        if (fieldIds.size > 0) {
            val labels = FieldLabels.buildLabels(appContext, fieldIds)
            Collections.sort(labels, LabelComparator())
            groupsCache?.add(FieldGroup(title, labels))
        }
    }

    private fun getRouteFields(fieldIds: Set<Int>?): ArrayList<Int> {
        return filterFields(
            routeFieldIds, intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52), fieldIds
        )
    }

    private fun getSpeedFields(fieldIds: Set<Int>?): ArrayList<Int> {
        return filterFields(
            speedFieldIds, intArrayOf(2, 26, 10, 24), fieldIds
        )
    }

    private fun getTimeFields(fieldIds: Set<Int>?): ArrayList<Int> {
        return filterFields(
            timeFieldIds, intArrayOf(14, 15, 16, 12, 31, 32, 34, 56, 57, 30), fieldIds
        )
    }

    private fun getPositionFields(fieldIds: Set<Int>?): ArrayList<Int> {
        return filterFields(
            positionFieldIds,
            intArrayOf(23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992),
            fieldIds
        )
    }

    /**
     * Keeps candidates that are enabled and, when a set is given, not in it. For the speed group
     * with no extra ids and {2, 10} shown, candidates 2, 26, 10, 24 give [26, 24].
     */
    private fun filterFields(objectFields: ArrayList<Int>?, selectedFields: IntArray, enabledFields: Set<Int>?): ArrayList<Int> {
        return if (objectFields != null && enabledFields == null) {
            objectFields
        } else {
            val tmp = ArrayList<Int>()
            selectedFields.forEach { fieldId ->
                if (enabledFieldIds.contains(fieldId)) {
                    if (enabledFields == null || !enabledFields.contains(fieldId)) {
                        tmp.add(fieldId)
                    }
                }
            }
            tmp
        }
    }

    class LabeledField(val label: String, val fieldId: Int)

    companion object FieldLabels {

        /**
         * Pairs each field id with its localized label, keeping the input order.
         */
        private fun buildLabels(context: Context, fieldIds: ArrayList<Int>): ArrayList<LabeledField> {
            val num = fieldIds.size

            val result = ArrayList<LabeledField>()
            // list with the label and the field-ID of each field
            (0 until num).forEach { i ->
                fieldIds[i].also { id ->
                    result.add(
                        LabeledField(
                            getLabel(
                                context,
                                id
                            ), id
                        )
                    )
                }
            }
            return result
        }

        /**
         * Unknown ids get the not-available string; the listed projection ids take their text from
         * the transformer's CRS description.
         */
        fun getLabel(ctx: Context, fId: Int): String {
            val label: String? = when (fId) {
                1 -> ctx.getString(AppStrings.labelCurrentSpeed)
                2 -> ctx.getString(AppStrings.labelAverageSpeed)
                3 -> ctx.getString(AppStrings.labelMaxSpeed)
                4 -> ctx.getString(AppStrings.labelTripDistance)
                5 -> ctx.getString(AppStrings.labelDescentRecent)
                6 -> ctx.getString(AppStrings.labelAscentRecent)
                7 -> ctx.getString(AppStrings.labelAccuracy)
                8 -> ctx.getString(AppStrings.labelAltitude)
                9 -> ctx.getString(AppStrings.labelDirection)
                10 -> ctx.getString(AppStrings.labelTripTime)
                12 -> ctx.getString(CommonStrings.routeName)
                14 -> ctx.getString(AppStrings.labelDistanceToTarget)
                15 -> ctx.getString(AppStrings.labelBearingToTarget)
                16 -> ctx.getString(AppStrings.labelTargetCompass)
                18 -> ctx.getString(AppStrings.labelHeading)
                19 -> ctx.getString(CommonStrings.compass)
                20 -> ctx.getString(AppStrings.labelGauge)
                21 -> ctx.getString(AppStrings.labelAcceleration)
                22 -> ctx.getString(AppStrings.labelElevationProfile)
                23 -> ctx.getString(AppStrings.labelCoordinates)
                24 -> ctx.getString(AppStrings.labelDistance) + " (" + ctx.getString(AppStrings.labelTrack) + ")"
                26 -> ctx.getString(AppStrings.labelMaxSpeed) + " (" + ctx.getString(AppStrings.labelTrack) + ")"
                28 -> ctx.getString(AppStrings.labelBearing)
                32 -> ctx.getString(AppStrings.labelDistanceTravelled)
                33 -> ctx.getString(AppStrings.labelFixAge)
                34 -> ctx.getString(AppStrings.labelDistance) + " (" + ctx.getString(CommonStrings.route) + ")"
                40 -> ctx.getString(AppStrings.labelUtm)
                41 -> ctx.getString(AppStrings.labelGeoPosition)
                50 -> ctx.getString(CommonStrings.sunrise)
                51 -> ctx.getString(CommonStrings.sunset)
                52 -> ctx.getString(AppStrings.labelSunTimes)
                55 -> ctx.getString(AppStrings.labelAscent)
                56 -> "ETA"
                57 -> "ETR"
                58 -> ctx.getString(AppStrings.labelTotalTime)
                60 -> "Watts"
                61 -> "Calories"
                62 -> "GPS Status"
                63 -> "#Sat"
                64 -> ctx.getString(AppStrings.labelChart)
                70 -> ctx.getString(AppStrings.labelCurrentTime)
                71 -> ctx.getString(AppStrings.labelFixTime)
                2193,
                2263,
                3006,
                3347,
                3348,
                4283,
                25830,
                25831,
                25832,
                27700,
                28992,
                100000 -> {
                    Proj4Transformer.getInstance().getCrsDescription(ctx, fId)
                }
                else -> ctx.getString(CommonStrings.notAvailable)
            }
            // Asserts the label is non-null; the projection branch is the only one that can return
            // null here.
            return label!!
        }
    }

    private fun updateLabeledView(labeled: LabeledValueView, type: Int) {
        // Compass fields 18 and 19 show the current compass unit, and together with 22 and 64 get
        // an empty label.
        if (type == 18 || type == 19) {
            labeled.unitView?.text =
                ArcAngles.formatCompassUnit(appContext, UnitFormatter.compassUnit)
        }
        val label = if (type != 18 &&
            type != 19 &&
            type != 22 &&
            type != 64
        ) {
            getLabel(appContext, type)
        } else {
            ""
        }
        labeled.labelView.text = label
    }

    /**
     * Resets the view to "--" with a bold value text, then applies the unit and initial text for
     * the type. The value view must be an AdjustingTextView or the cast throws.
     */
    private fun updateValueView(c: ValueView, type: Int) {
        c.unitView?.text = ""
        val valueView: TextView = c.valueView as AdjustingTextView
        valueView.setTypeface(Typeface.DEFAULT_BOLD)

        // A span of 0 lets the text wrap; a span of 1 keeps one scrolling line ellipsized in the
        // middle; other spans keep their current settings.
        val columnSpan: Int = viewFactory.getColumnSpan(type)
        if (columnSpan == 0) {
            valueView.setHorizontallyScrolling(false)
        } else if (columnSpan == 1) {
            valueView.ellipsize = TextUtils.TruncateAt.MIDDLE
            valueView.setHorizontallyScrolling(true)
        }

        valueView.text = "--"
        try {
            when (type) {
                8 -> {
                    c.unitView?.text = Messages.getString("gps")
                }
                10 -> {
                    c.unitView?.text = appContext.getString(AppStrings.unitTime)
                    c.setTypicalValueViewTextLength(5)
                }
                23 -> {
                    // The formatter must be rebuilt before the coordinate text is set, since
                    // setCoordinateText uses it.
                    applyCoordUnit(c)
                    setCoordinateText(c)
                }
                33 -> c.unitView?.text = appContext.getString(AppStrings.unitTime)
                40 -> {
                    c.unitView?.text = "m/WGS84"
                    setGeoInfo(c)
                }
                41 -> {
                    c.unitView?.text = "m/WGS84"
                    setGeoSummary(c)
                }
                50,
                51 -> {
                    c.unitView?.text = appContext.getString(AppStrings.unitLocalTime)

                    // Loads the last known location so sunrise and sunset can show before the
                    // service supplies a fix.
                    if (sunTimes == null) {
                        getLastFix()
                    }
                    sunTimes?.also { st ->
                        when (type) {
                            50 -> valueView.text = st.formatSunrise()
                            51 -> valueView.text = st.formatSunset()
                            else -> {}
                        }
                    }
                }
                56,
                57,
                58 -> {
                    c.unitView?.text = appContext.getString(AppStrings.unitTime)
                }
                60 -> {
                    c.unitView?.text = "Watt"
                }
                61 -> {
                    c.unitView?.text = "Cals"
                }
                63 -> {
                    c.unitView?.text = "#"
                }
                70 -> c.unitView?.text = appContext.getString(AppStrings.unitTime)
                71 -> c.unitView?.text = appContext.getString(AppStrings.unitTime)
                2193,
                2263,
                3006,
                3347,
                3348,
                4283,
                25830,
                25831,
                25832,
                27700,
                28992,
                100000 -> {
                    // updateUnitText caches the formatter that setNmeaText needs, so this order
                    // must stay.
                    updateUnitText(c, type)
                    setNmeaText(c, type)
                }
            }
        } catch (e: IllegalAccessException) {
            ErrorLog.logException(e)
        } catch (e: InstantiationException) {
            ErrorLog.logException(e)
        }
    }

    private fun setFixText(c: ValueView, times: SunTimes) {
        // Shows sunrise and sunset on two lines, each after its arrow.
        c.setValue("↑ ${times.formatSunrise()}\n↓ ${times.formatSunset()}")
    }

    /**
     * Set the coordinate text.
     *
     * @param c [ValueView] where to set the text to.
     */
    private fun setCoordinateText(c: ValueView) {
        // Uses the formatter built by applyCoordUnit; with no formatter the value set is null.
        location?.also { loc ->
            c.setValue(coordFormat?.formatLocationPoint(loc))
            setProviderText(c, loc)
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * Set the position coordinates to the View `c`.
     *
     * @param c [ValueView] to set the coordinates to.
     * @param type The field-ID.
     */
    private fun setNmeaText(c: ValueView, type: Int) {
        location?.also { loc ->
            try {
                // A missing cached formatter shows "--"; conversion failures show the exception's
                // user message.
                val nmeaVal = formatters[type]?.formatLocationPoint(loc, "\n") ?: "--"
                c.setValue(nmeaVal)
                setProviderText(c, loc)
            } catch (e: IllegalArgumentException) {
                c.setValue(e.toUserMessage())
            }
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * Set the formatted position of the current location.
     *
     * @param c [ValueView] instance.
     */
    private fun setGeoSummary(c: ValueView) {
        location?.also { loc ->
            try {
                // Conversion errors show the localized conversion error text instead.
                c.setValue(coordFormatter.format(loc))
                setProviderText(c, loc)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(WidgetStrings.conversionError))
            }
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * Set zone, band and the rounded easting and northing of the current location.
     *
     * @param c [ValueView] instance.
     */
    private fun setGeoInfo(c: ValueView) {
        location?.also { fix ->
            try {
                // The result is shown as zone, latitude zone and rounded easting on one line, then
                // rounded northing; an easting of 500123.6 shows as 500124.
                geoCalc.convert(fix, geoResult)
                val sb = StringBuilder()
                sb.append(geoResult.zone).append(' ')
                sb.append(geoResult.latZone).append(' ')
                sb.append(geoResult.easting.roundToInt()).append('\n')
                sb.append(geoResult.northing.roundToInt())
                c.setValue(sb.toString())
                setProviderText(c, fix)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(WidgetStrings.conversionError))
            }
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * The live key set of the view map, so it reflects later changes to the assignment.
     */
    fun getEnabledKeys(): Set<Int> = viewsByType.keys

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // The change entry is always added; the reset entry only for fields 2, 3 and 4.
        menu.add(0, 349892, 0, StringHelper.getStringWithSuffix(appContext, AppStrings.changeField, "\u2026"))
            .setOnMenuItemClickListener { item -> showChangeDialog(v, item) }
        if (isOptionalView(v)) {
            menu.add(0, 349893, 0, AppStrings.resetValue)
                .setOnMenuItemClickListener { item -> onResetSelected(v, item) }
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Null preferences or keys are ignored.
        if (prefs != null && key != null) {
            when (key) {
                "pref_def_coord_format" -> {
                    // A coordinate preference change updates the stored value and redraws field 23
                    // with a new formatter.
                    prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.let {
                        coordFormatPref = it
                        refreshCoordFormat()
                    }
                }
                "pref_def_coord_ref" -> {
                    prefs.getString("pref_def_coord_ref", "epsg:4326")?.let {
                        coordRefPref = it
                        refreshCoordFormat()
                    }
                }
                "cb_units_compass_list" -> {
                    // The stored compass unit is parsed as an integer, defaulting to 10; a
                    // non-numeric value throws NumberFormatException.
                    val type = prefs.getString(key, "10")?.let { t -> Integer.parseInt(t) } ?: 10
                    // Fields 19, 18 and 15 get the new unit only when their view is a
                    // LabeledValueView.
                    arrayListOf(19, 18, 15)
                        .forEach { id ->
                            (viewsByType[id] as? LabeledValueView)?.also { c ->
                                c.unitView?.text = ArcAngles.formatCompassUnit(appContext, type)
                            }
                        }
                }
            }
        }
    }

    /**
     * Acts only after a formatter exists, which first happens when field 23 is set up; the lock is
     * taken on the old formatter while applyCoordUnit replaces it.
     */
    private fun refreshCoordFormat() {
        coordFormat?.also {
            synchronized(it) {
                viewsByType[23]?.also { v ->
                    val c = v as ValueView
                    // update the unit-TextView as well
                    applyCoordUnit(c)
                    setCoordinateText(c)
                }
            }
        }
    }
}
