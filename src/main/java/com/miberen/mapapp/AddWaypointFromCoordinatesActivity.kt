/*
 * Lets the user type a position in one of several coordinate formats, turn it into
 * latitude/longitude, preview it, and save it as a new waypoint or move an existing one. The
 * formats are decimal degrees, degrees/minutes(/seconds), UTM, MGRS, projected systems listed in
 * the map settings and at most one plugin format. onCreate builds the format and reference-system
 * lists, wires the input fields, and applies the default-format preference and any intent extras.
 * A FAB press or the keyboard Done action runs validateInput, then parseInput, then applyCoord,
 * which resolves the input in a background coroutine and fills the result views. The shared coord
 * holds the last parsed position. A selected FAB means coord matches the input, so the next press
 * saves; any edit or toggle touch clears that state.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import R.CoordinateParser
import R.CoordinateMatchCriteria
import app.ui.ConfirmDialog
import app.ui.EnterMultiTextDialog
import app.util.AddressFormatter
import app.search.ReverseGeocoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.CoordPair
import geo.Waypoint
import org.json.JSONException
import org.json.JSONObject
import Q.MatchingCriteria
import app.bulkdownload.WaypointStore
import util.BusyIndicator
import app.util.CoordFormatManager
import app.util.CoordinateInput
import app.util.DialogHelper
import app.util.DmsAngle
import app.util.FeatureChecker
import app.util.LocationProvider2
import app.util.MgrsConverter
import app.util.UnitFormatter
import app.util.UtmConverter
import app.util.GridCoord
import app.util.ViewAnimations
import app.util.logException
import app.util.resolveErrorText

/**
 * Implements the editor-action, text-watch and both dialog listener interfaces itself, so every
 * field and dialog calls back into this one instance. Dialogs are told apart by action code: 123
 * is the save-before-leaving question and 124 is the name dialog.
 */
class AddWaypointFromCoordinatesActivity : AppCompatActivity(), TextView.OnEditorActionListener,
    TextWatcher, ConfirmDialog.ConfigDialogListener, EnterMultiTextDialog.EnterMultiTextListener {

    /**
     * Last successfully parsed position, or one supplied by the intent or saved state. It stays
     * null until then, enables the Save menu item, and is written back into the fields whenever
     * the format or reference system changes.
     */
    internal var coord: Coordinate? = null

    /**
     * Set only by the altitude callback in applyCoord, so heightKnown stays false when offline or
     * when the response has no "height" value.
     */
    internal var heightKnown = false
    internal var heightMeters = 0f

    internal lateinit var mapPreviewFragment: TileMapPreviewFragment

    internal lateinit var mapHelper: CrosshairRenderer

    /**
     * Non-null only when the screen was opened with a "wp.id" extra and that waypoint was found.
     * Saving then moves this waypoint instead of creating a new one.
     */
    private var savedWaypoint: Waypoint? = null
    /**
     * Device location read once in onCreate. When it is null, no distance line is shown for a
     * result.
     */
    internal var lastLocation: Location? = null

    /**
     * Taken from the "folderId" extra; stays -1 when the extra is absent.
     */
    internal var folderId = -1L

    /**
     * Child indices used by updateInputView: 0 decimal lat/lon, 1 zone/easting/northing, 2 MGRS, 3
     * degree/minute(/second) fields, 4 generic. A plugin view, if any, is appended after these.
     */
    private lateinit var inputViewFlipper: ViewFlipper

    internal lateinit var coordFormatSpinner: Spinner

    /**
     * Spinner entries in order: the built-in types from CoordFormatManager, then projected EPSG
     * entries from settings, then at most one plugin entry. Index 0 is only the provisional format
     * until the preference is applied.
     */
    private val coordFormats = ArrayList<CoordinateInput>()

    /**
     * Stays true until settings contain at least one long/lat EPSG entry. When that happens,
     * refSystems starts with an EPSG 4326 entry followed by each such entry.
     */
    internal var noRefSystems = true
    internal val refSystems = ArrayList<CoordinateInput>()
    private lateinit var latLonRefSystemSpinner: Spinner

    /**
     * Current spinner choices. refSystem stays null when there are no reference systems or the
     * stored preference matches none.
     */
    internal var coordFormat: CoordinateInput? = null
    internal var refSystem: CoordinateInput? = null

    private lateinit var ctLatLon: CoordinateInput
    private lateinit var ctLatLonDMS: CoordinateInput
    private lateinit var ctUTM: CoordinateInput
    private lateinit var ctMGRS: CoordinateInput

    internal var previewImage: ImageViewWRecycle? = null

    /**
     * Six decimals with US symbols, so decimal fields always use a dot whatever the locale; for
     * example 40.6892494 becomes "40.689249".
     */
    private val decimalFormat: DecimalFormat = DecimalFormat("##0.000000", DecimalFormatSymbols(Locale.US))
    /**
     * Maps the plugin spinner entry to its parser; parseInput looks the parser up here.
     */
    private val pluginFormats = HashMap<CoordinateInput, CoordinateParser>()
    /**
     * Main-thread scope for the resolve, preview and save coroutines. onDestroy cancels it so that
     * late results do not update a destroyed screen.
     */
    private val uiScope = MainScope()

    // Whether address and altitude of a parsed position are looked up when online
    internal val resolveAddress = true
    internal val resolveAltitude = true

    /**
     * Obtained from the map settings in onCreate. It converts between a format's SRID and plain
     * longitude/latitude in both directions.
     */
    internal lateinit var projReg: ProjectionRegistry

    /**
     * Setup GUI depending on what the user wants to use as the coordinate input. DEG, DMS, UTM...
     */
    private fun updateInputView() {
        // Requires coordFormat to be set. onCreate assigns it before the first call, and later
        // calls come from the spinner callbacks.
        val cf = coordFormat!!
        when (cf.type) {
            CoordinateInput.Type.LatLon -> {
                inputViewFlipper.displayedChild = 0
                latET.requestFocus()
            }
            CoordinateInput.Type.LatLonDegMin -> {
                // The degree/minute and degree/minute/second formats share child 3 and differ only
                // in whether the seconds row is visible.
                if (inputViewFlipper.displayedChild != 3) inputViewFlipper.displayedChild = 3
                setSecondsVisible(false)
            }
            CoordinateInput.Type.LatLonDegMinSec -> {
                if (inputViewFlipper.displayedChild != 3) inputViewFlipper.displayedChild = 3
                setSecondsVisible(true)
            }
            CoordinateInput.Type.UTM -> {
                inputViewFlipper.displayedChild = 1
                utmZoneET.requestFocus()
            }
            CoordinateInput.Type.MGRS -> {
                inputViewFlipper.displayedChild = 2
                mgrsET.requestFocus()
            }
            CoordinateInput.Type.Proj4 -> {
                // A Proj4 entry with a reference system is a geographic system, so it uses the
                // decimal lat/lon fields. Every other projected entry uses easting/northing on
                // child 1.
                var setOther = false
                if (!noRefSystems && coordFormat!!.hasRefSystem) {
                    inputViewFlipper.displayedChild = 0
                    latET.requestFocus()
                    setOther = true
                }
                if (!setOther) {
                    inputViewFlipper.displayedChild = 1
                    eastingET.requestFocus()
                }
            }
            CoordinateInput.Type.Generic -> {
                inputViewFlipper.displayedChild = 4
            }
            CoordinateInput.Type.Plugin -> {
                // pluginChild was recorded in onCreate from the plugin view's index after it was
                // added to the flipper.
                inputViewFlipper.displayedChild = coordFormat!!.pluginChild
            }
        }

        // The reference spinner is only shown for formats that accept a reference system. The
        // stored refSystem is reselected; if it is not in the list (index -1), the spinner keeps
        // its current position.
        if (!noRefSystems) {
            if (coordFormat!!.hasRefSystem && refSystems.size > 0) {
                latLonRefSystemSpinner.visibility = View.VISIBLE
                if (refSystem != null) {
                    val pos = refSystems.indexOf(refSystem!!)
                    if (pos != -1) {
                        latLonRefSystemSpinner.setSelection(pos)
                    }
                }
            } else {
                latLonRefSystemSpinner.visibility = View.GONE
            }
        }
    }

    /**
     * Decimal fields serve LatLon and geographic reference systems, and the degree/minute/second
     * fields serve both DM formats. utmZone, easting and northing are shared by UTM and projected
     * formats, which leave the zone unused.
     */
    internal lateinit var latET: EditText
    internal lateinit var latDegET: EditText
    internal lateinit var latMinET: EditText
    internal lateinit var latSecET: EditText
    internal lateinit var lonET: EditText
    internal lateinit var lonDegET: EditText
    internal lateinit var lonMinET: EditText
    internal lateinit var lonSecET: EditText
    internal lateinit var utmZoneET: EditText
    internal lateinit var northingET: EditText
    internal lateinit var eastingET: EditText
    internal lateinit var mgrsET: EditText
    /**
     * A checked toggle means a negative value: south for latitude, west for longitude.
     * parseDmsCoord negates the typed angle, and updateFields checks the toggle for values below
     * zero.
     */
    private lateinit var tbLatNS: ToggleButton
    private lateinit var tbLonEW: ToggleButton

    private lateinit var tvLabelLatSec: TextView
    private lateinit var tvLabelLonSec: TextView

    // Views for result display
    private lateinit var resultContainer: View
    internal lateinit var nameTV: TextView
    internal lateinit var coordTV: TextView
    internal lateinit var adrTV: TextView
    internal lateinit var distTV: TextView
    internal lateinit var altTV: TextView

    // Floating action button
    internal lateinit var parseButton: FloatingActionButton

    /**
     * User clicked "Accept"? Validate user input and show coordinate info.
     */
    private fun validateAndParse() {
        // validateInput writes its own field errors. On failure nothing is parsed and the previous
        // result stays on screen.
        if (!validateInput()) return
        parseInput()
    }

    /**
     * Parse the input; a plugin format lets its plugin parse first.
     */
    private fun parseInput() {
        // A plugin format hands the work to the plugin's asynchronous search with a
        // CoordinateParseListener and returns without calling applyCoord here. If no parser is
        // mapped, nothing happens.
        if (coordFormat?.type == CoordinateInput.Type.Plugin) {
            val plugin = pluginFormats[coordFormat!!]
            plugin?.searchAsync(CoordinateParseListener(plugin, this))
            return
        }

        // Passes null because no coordinate was pre-parsed, so the resolve step has only the
        // current format and this activity's fields.
        applyCoord(null)
    }

    /**
     * Resolve the input in the background and show the result.
     *
     * @param pluginCoord coordinate already parsed by a plugin, or null
     */
    internal fun applyCoord(pluginCoord: Coordinate?) {
        // The online check is taken once, before launching, and the address and altitude lookups
        // later use this snapshot.
        val online = FeatureChecker.isEnabled(this)
        // The format is captured so the error lands on the field of the format that was parsed,
        // even if the spinner changes while the background work runs.
        val currentFormat = coordFormat ?: return
        BusyIndicator.set(this, true)
        // Disables the FAB so it cannot start another parse while this one runs. It is re-enabled
        // when the coroutine resumes, whatever the outcome.
        parseButton.isEnabled = false
        // Hides the previous address and altitude so stale values are not shown next to a new
        // result.
        adrTV.visibility = View.GONE
        altTV.visibility = View.GONE
        when (currentFormat.type) {
            // Clears the old error on the only fields that can receive one below.
            CoordinateInput.Type.MGRS -> mgrsET.error = null
            CoordinateInput.Type.UTM -> utmZoneET.error = null
            else -> Unit
        }

        uiScope.launch {
            // Resolving runs on the Default dispatcher. A null result means the input could not be
            // turned into a coordinate.
            val parsed = withContext(
                Dispatchers.Default,
                ResolveWaypointCoroutine(currentFormat, this@AddWaypointFromCoordinatesActivity, pluginCoord)
            )
            try {
                parseButton.isEnabled = true
                // A null result gives the generic error text, while a non-null result outside ±85
                // latitude or ±180 longitude gives value_out_of_range; for example, a resolved
                // latitude of 86.0 shows "out of range". Only MGRS and UTM get a field error;
                // other formats just hide the result.
                if (parsed == null || !isValidCoord(parsed)) {
                    hideResult()
                    val errMsgId = if (parsed != null) R.string.value_out_of_range else R.string.error
                    when (currentFormat.type) {
                        CoordinateInput.Type.MGRS -> mgrsET.error = getString(errMsgId)
                        CoordinateInput.Type.UTM -> utmZoneET.error = getString(errMsgId)
                        else -> Unit
                    }
                    // Unselected means the next FAB press parses again instead of saving.
                    parseButton.isSelected = false
                } else {
                    // coord is replaced only on success. A failed parse leaves the previous coord
                    // in place, along with the Save item it enables.
                    coord = parsed
                    // Selected means the next FAB press goes to the save branch of onParseClick.
                    parseButton.isSelected = true
                    // The minimap is rendered on the IO dispatcher. A null bitmap leaves the
                    // previous preview image unchanged.
                    val bitmap = withContext(
                        Dispatchers.IO,
                        RenderMinimapCoroutine(this@AddWaypointFromCoordinatesActivity, parsed)
                    )
                    if (bitmap != null) {
                        previewImage?.setImageBitmap(bitmap)
                    }
                    mapPreviewFragment.mapView.setMapCenterLatLon(parsed.latitude, parsed.longitude)
                    // Drawing was switched off in onCreate; it is switched on once there is a real
                    // center to show.
                    mapPreviewFragment.getMapView().setDoDraw(true)
                    hideKeyboard()
                    showResult()
                    parseButton.isEnabled = true
                    // nameTV keeps its previous text when the parsed coordinate has no name.
                    if (parsed.name != null) {
                        nameTV.text = parsed.name
                    }
                    // Formats the result for display with the selected format and reference
                    // system, so a degree/minute entry is shown in degrees and minutes.
                    val coordFormatter = createCoordConverter(coordFormat, refSystem)
                    coordTV.text = coordFormatter.format(parsed.latitude, parsed.longitude)
                    // The distance is shown only when a device location was known at startup.
                    // describeDistance caches its text inside the Coordinate.
                    lastLocation?.let { loc ->
                        distTV.text = parsed.describeDistance(this@AddWaypointFromCoordinatesActivity, loc)
                        distTV.visibility = View.VISIBLE
                    }
                    if (online) {
                        if (resolveAddress) {
                            // A non-blank address is stored on parsed and later drives the name
                            // suggestions in formatCoordStrings. A null or blank answer changes
                            // nothing.
                            ReverseGeocoder.lookupAddress(
                                this@AddWaypointFromCoordinatesActivity,
                                parsed.latitude,
                                parsed.longitude
                            ) { address: String? ->
                                if (!address.isNullOrBlank()) {
                                    parsed.address = address
                                    adrTV.text = address
                                    adrTV.visibility = View.VISIBLE
                                }
                            }
                        }
                        if (resolveAltitude) {
                            // Reads "height" from the first element of "result". JSON that does
                            // not have this shape is logged and no altitude line is shown.
                            RouteWebClient.fetchAtLocation(
                                this@AddWaypointFromCoordinatesActivity,
                                parsed.latitude,
                                parsed.longitude,
                                { json: JSONObject ->
                                    try {
                                        val first = json.getJSONArray("result").getJSONObject(0)
                                        if (first != null && first.has("height")) {
                                            heightMeters = first.getDouble("height").toFloat()
                                            heightKnown = true
                                            altTV.text = StringBuilder(getString(R.string.altitude)).append(": ")
                                                .append(UnitFormatter.formatElevation(heightMeters.toDouble(), null).format(applicationContext))
                                                .toString()
                                            altTV.visibility = View.VISIBLE
                                        }
                                    } catch (e: JSONException) {
                                        logException(e)
                                    }
                                },
                                ErrorLogListener()
                            )
                        }
                    }
                    // Hides the soft keyboard a second time through the FAB's window token, but
                    // only if an input method is active.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(parseButton.windowToken, 0)
                    }
                }
            } finally {
                // Sits in finally, so the busy indicator is cleared even if updating the result
                // views throws.
                BusyIndicator.set(this@AddWaypointFromCoordinatesActivity, false)
            }
            // Runs after success or failure, so onPrepareOptionsMenu re-evaluates whether Save is
            // enabled from the current coord.
            invalidateOptionsMenu()
        }
    }

    /**
     * Lenient parse: a comma becomes a dot, so " 12,5 " gives 12.5, and empty or non-numeric text
     * gives 0.0 instead of an error.
     */
    private fun parseDouble(valueStr: String): Double {
        var result = 0.0
        try {
            val trimmedEntry = valueStr.trim()
            val valueToParse = if (trimmedEntry.indexOf(',') != -1) {
                trimmedEntry.replace(',', '.')
            } else trimmedEntry
            result = valueToParse.toDouble()
        } catch (ignore: NumberFormatException) {
        }

        return result
    }

    /**
     * Same lenience for integers: " 7 " gives 7, while "" or "7.5" gives 0.
     */
    private fun parseIntSafe(valueStr: String): Int {
        var result = 0
        try {
            result = valueStr.trim().toInt()
        } catch (ignore: NumberFormatException) {
        }
        return result
    }

    /**
     * Bounds are inclusive, so 85.0 passes and 85.1 fails. isValidCoord and validateInput use the
     * same ±85 limit.
     */
    private fun isValidLatitude(lat: Double): Boolean = !(lat > 85 || lat < -85)

    private fun isValidLongitude(lon: Double): Boolean = !(lon > 180 || lon < -180)

    /**
     * Parse coordinates from decimal input.
     */
    internal fun parseDecimalCoord(lonString: String, latString: String): Coordinate? {
        // Each axis first tries decimal parsing, then DMS text. Latitude is parsed and
        // range-checked before longitude, and any failure returns null at once.
        val parsedLat = try {
            DmsAngle.parseDecimal(latString).decimalDegrees
        } catch (e: NumberFormatException) {
            try {
                // If the decimal parsing fails, try to parse the input as a DMS angle
                DmsAngle.parseDms(latString).decimalDegrees
            } catch (ignore2: NumberFormatException) {
                return null
            }
        }
        if (!isValidLatitude(parsedLat)) {
            return null
        }

        val parsedLon = try {
            DmsAngle.parseDecimal(lonString).decimalDegrees
        } catch (e: NumberFormatException) {
            try {
                DmsAngle.parseDms(lonString).decimalDegrees
            } catch (ignore2: NumberFormatException) {
                return null
            }
        }
        if (!isValidLongitude(parsedLon)) {
            return null
        }

        // Coordinate takes latitude first, although this method receives longitude first.
        return Coordinate(parsedLat, parsedLon)
    }

    /**
     * Parse values from DMS input. Validate ranges.
     */
    internal fun parseDmsCoord(
        lonDecString: String,
        lonMinString: String,
        lonSecString: String,
        latDecString: String,
        latMinString: String,
        latSecString: String,
    ): Coordinate? {
        // Degrees are integers while minutes and seconds may be fractional. An empty minutes or
        // seconds field counts as 0.
        val latDec = parseIntSafe(latDecString)
        val latMin = parseDouble(latMinString)
        val latSec = parseDouble(latSecString)

        // The sign comes from the toggle, not from the degree text; validateInput has already
        // moved a typed minus into the toggle. For example, degrees "33" with N/S checked gives a
        // negative latitude.
        val parsedLat = DmsAngle(latDec, latMin, latSec).decimalDegrees.let { if (tbLatNS.isChecked) -it else it }
        if (!isValidLatitude(parsedLat)) {
            return null
        }

        val lonDec = parseIntSafe(lonDecString)
        val lonMin = parseDouble(lonMinString)
        val lonSec = parseDouble(lonSecString)

        val parsedLon = DmsAngle(lonDec, lonMin, lonSec).decimalDegrees.let { if (tbLonEW.isChecked) -it else it }
        if (!isValidLongitude(parsedLon)) {
            return null
        }

        return Coordinate(parsedLat, parsedLon)
    }

    /**
     * Parse MGRS value.
     */
    internal fun parseMgrs(mgrs: String): Coordinate? {
        // The converter writes into the shared pointBuffer, which is copied into a new Coordinate.
        // Any exception is logged and returned as null.
        return try {
            mgrsConverter.parse(mgrs, pointBuffer)
            Coordinate(pointBuffer)
        } catch (e: Exception) {
            logException(e)
            null
        }
    }

    /**
     * Scratch pair reused by every projection transform: index 0 is easting or longitude, index 1
     * is northing or latitude. Each caller reads it right after its own transform.
     */
    internal val projCoords = DoubleArray(2)
    private val pointBuffer = CoordPair()

    /**
     * Parse UTM values.
     */
    internal fun parseUtm(utmZone: String, eastingString: String, northingString: String): Coordinate? {
        // The zone must match utmZonePattern first. For "33U" with easting "389000" and northing
        // "5819000", the converter gets "33 U 389000 5819000".
        val zoneGroups = splitUtmZone(utmZone) ?: return null

        val zone = zoneGroups[0]
        val zoneLetter = zoneGroups[1]

        return try {
            val s = "$zone $zoneLetter $eastingString $northingString"
            val pb = CoordPair()
            utmConverter.parseUtm(s, pb)
            Coordinate(pb)
        } catch (e: Exception) {
            logException(e)
            null
        }
    }

    /**
     * Both converters are created on first use. updateFields builds its own instances instead of
     * using these.
     */
    private val utmConverter by lazy { UtmConverter() }
    private val mgrsConverter by lazy { MgrsConverter() }

    /**
     * Parse coordinates from projection input.
     */
    internal fun coordFromProjected(coordType: CoordinateInput, easting: Double, northing: Double): Coordinate {
        // Converts projected easting/northing into longitude/latitude; the first flag is the
        // opposite of the one updateFields uses for the reverse direction. The result is read as
        // index 1 = latitude, index 0 = longitude.
        projReg.transform(coordType.srid, easting, northing, projCoords, true, false)
        val result = Coordinate(projCoords[1], projCoords[0])
        // The CRS description replaces the default name, so the result card shows which system the
        // input was in.
        result.name = projReg.getCrsDescription(this, coordType.srid)
        return result
    }

    /**
     * One or two digits, optional spaces, then one uppercase letter from C to X. matches() needs
     * the whole string to fit, so "33 U" and "5C" pass while "33u" and "33UV" fail.
     */
    private val utmZonePattern by lazy { Pattern.compile("([0-9]{1,2}) *([C-X]{1})") }

    private fun splitUtmZone(utmZone: String): Array<String>? {
        val matcher = utmZonePattern.matcher(utmZone)
        // This pattern always has two groups, so the result holds zone digits first and the letter
        // second.
        return if (matcher.matches() && matcher.groupCount() >= 2) {
            arrayOf(matcher.group(1), matcher.group(2))
        } else {
            null
        }
    }

    /**
     * Fill the input fields with the given coordinates.
     */
    private fun setLatLon(latitude: Double, longitude: Double): Boolean {
        // An IllegalArgumentException from the conversion is shown in an error dialog with only
        // the positive button, and the method returns false.
        return try {
            updateFields(latitude, longitude)
            true
        } catch (iae: IllegalArgumentException) {
            val dlg = ConfirmDialog()
            val b = Bundle()
            b.putString("title", getString(R.string.error))
            b.putString("msg", iae.resolveErrorText())
            b.putBoolean("bt.neg.visible", false)
            dlg.arguments = b

            DialogHelper.showDialog(this, dlg)
            false
        }
    }

    /**
     * Update user interface according to the passed LatLon.
     */
    private fun updateFields(srcLat: Double, srcLon: Double) {
        // With no format selected, nothing is filled.
        val type = coordFormat ?: return

        when (type.type) {
            CoordinateInput.Type.LatLon -> {
                // With a reference system, the WGS84 position is converted into that system's
                // longitude/latitude before display; otherwise the source values are shown
                // unchanged.
                if (!noRefSystems && refSystem != null) {
                    projReg.transform(refSystem!!.srid, srcLon, srcLat, projCoords, false, false)

                    latET.setText(decimalFormat.format(projCoords[1]))
                    lonET.setText(decimalFormat.format(projCoords[0]))
                } else {
                    latET.setText(decimalFormat.format(srcLat))
                    lonET.setText(decimalFormat.format(srcLon))
                }
            }

            CoordinateInput.Type.LatLonDegMin,
            CoordinateInput.Type.LatLonDegMinSec -> {
                var lat: Double = srcLat
                var lon: Double = srcLon
                if (!noRefSystems && refSystem != null) {
                    projReg.transform(refSystem!!.srid, srcLon, srcLat, projCoords, false, false)

                    lon = projCoords[0]
                    lat = projCoords[1]
                }
                // The DM or DMS choice only changes how minutes are formatted. The seconds field
                // is filled in both cases, although DM hides it.
                val dmsFormatType =
                    if (coordFormat!!.type == CoordinateInput.Type.LatLonDegMin) DmsAngle.FormatType.DEGMIN else DmsAngle.FormatType.DEGMINSEC

                // converter is a single shared DmsAngle. Degrees, minutes and seconds must be read
                // right after each setDecimal, so latitude is read completely before longitude is
                // loaded.
                converter.setDecimal(lat)
                val latDegree = converter.degrees
                tbLatNS.isChecked = lat < 0

                // The degree field shows the absolute value, and the sign lives in the toggle,
                // matching how parseDmsCoord reads it back.
                latDegET.setText(Math.abs(latDegree).toString())
                latMinET.setText(converter.formatMinutes(dmsFormatType))
                latSecET.setText(converter.formatSeconds())

                converter.setDecimal(lon)
                val lonDegree = converter.degrees
                tbLonEW.isChecked = lon < 0
                lonDegET.setText(Math.abs(lonDegree).toString())

                lonMinET.setText(converter.formatMinutes(dmsFormatType))
                lonSecET.setText(converter.formatSeconds())
            }

            CoordinateInput.Type.UTM -> {
                // Easting and northing are cut to whole meters with floor, so 389123.7 is shown as
                // "389123"; the zone label comes from the conversion result.
                val ll = UtmConverter()
                val result = GridCoord()
                ll.toUtm(srcLat, srcLon, result)

                utmZoneET.setText(result.zoneLabel())
                eastingET.setText(floor(result.easting).toInt().toString())
                northingET.setText(floor(result.northing).toInt().toString())
            }

            CoordinateInput.Type.MGRS -> {
                // A space separator makes the grid parts of the MGRS string appear as separate
                // groups in the field.
                val c = MgrsConverter().apply {
                    separator = " "
                }
                mgrsET.setText(c.format(srcLat, srcLon))
            }

            CoordinateInput.Type.Proj4 -> {
                projReg.transform(type.srid, srcLon, srcLat, projCoords, false, false)

                // Projected values get two decimals with US symbols; for example 1234.567 becomes
                // "1234.57".
                val nf: NumberFormat = DecimalFormat("##0.00", DecimalFormatSymbols(Locale.US))
                eastingET.setText(nf.format(projCoords[0]))
                northingET.setText(nf.format(projCoords[1]))

            }

            // Generic and plugin formats have no fields this method knows how to fill.
            CoordinateInput.Type.Generic -> Unit // no-op
            CoordinateInput.Type.Plugin -> Unit // no-op
        }
    }

    /**
     * @return true if the coordinates are valid
     */
    internal fun isValidCoord(coord: Coordinate?): Boolean {
        // Checks the same inclusive ±85/±180 bounds as isValidLatitude and isValidLongitude, and
        // also rejects null. applyCoord runs it on the resolver output.
        if (coord == null) return false
        return if (85 < coord.latitude || -85 > coord.latitude) false
        else if (180 < coord.longitude || -180 > coord.longitude) false
        else return true
    }

    /**
     * Show coordinate info and allow to create a waypoint.
     */
    private fun showCoordInfo(coord: Coordinate) {
        // first is the suggested name and second the suggested description, for the two text
        // fields below.
        val strings = formatCoordStrings(coord)

        val dlg = EnterMultiTextDialog()

        val b = Bundle()
        b.putString("title", getString(R.string.enter_name))
        // action code of the name dialog, see onNamesEntered
        b.putInt("action", 124)
        b.putString("bt.pos.txt", getString(R.string.add))

        // Two fields, the name on one line and the description on two. They return as values[0]
        // and values[1] in onNamesEntered.
        b.putStringArray("text.hints", arrayOf(getString(R.string.name), getString(R.string.description)))
        b.putStringArray("text.sugs", arrayOf(strings.first, strings.second))
        b.putIntArray("lines", intArrayOf(1, 2))
        dlg.arguments = b

        DialogHelper.showDialog(this, dlg)
    }

    /**
     * Suggestions for the name dialog: a name and a second line. Taken from the address if
     * there is one, else a free waypoint name and the coordinate in the selected format.
     */
    private fun formatCoordStrings(coord: Coordinate): Pair<String, String> {
        // Without an address, the name is the store's next free waypoint name and the description
        // is the coordinate in the selected format. Otherwise both come from the address, with
        // empty strings when extraction gives null.
        return if (coord.address.isNullOrBlank()) {
            val ws = WaypointStore.getOrCreate(this)
            val name = ws.nextFreeName("")
            val coordFormatter: CoordProvider = createCoordConverter(coordFormat, refSystem)

            Pair(name, coordFormatter.format(coord.latitude, coord.longitude))
        } else {
            val nameStr = AddressFormatter.extractName(coord.address) ?: ""
            val detailStr = AddressFormatter.extractDetails(coord.address, 32) ?: ""
            Pair(nameStr, detailStr)
        }
    }

    /**
     * User selected other input format? Refresh view.
     */
    internal fun onCoordFormatChanged(coordFormatType: CoordinateInput) {
        // Writes the current coord into the new format's fields, so switching formats converts the
        // position instead of clearing it. For example, after a decimal parse, choosing UTM fills
        // zone, easting and northing.
        this.coordFormat = coordFormatType
        updateInputView()
        coord?.apply {
            setLatLon(latitude, longitude)
        }
    }

    /**
     * User selected other reference coordinate system? Refresh view.
     */
    internal fun onRefSystemChanged(latLonRefSystem: CoordinateInput) {
        // Same re-rendering as for a format change, so the fields show the stored position in the
        // newly chosen reference system.
        this.refSystem = latLonRefSystem
        updateInputView()
        coord?.apply {
            setLatLon(latitude, longitude)
        }
    }

    /**
     * Get user input. Validate data.
     */
    private fun validateInput(): Boolean {
        // Each branch sets an error on the offending field and returns false. coordFormat must be
        // non-null here.
        return when (coordFormat!!.type) {
            CoordinateInput.Type.LatLon -> {
                // Both values must be plain numbers within range, and then parseDecimalCoord must
                // accept them. A failure of that parse is reported on the latitude field.
                if (!validateField(latET, -85.0, 85.0)) return false
                if (!validateField(lonET, -180.0, 180.0)) return false
                val latStr = latET.text.toString()
                if (parseDecimalCoord(lonET.text.toString(), latStr) == null) {
                    latET.error = getString(R.string.value_invalid)
                    return false
                }
                true
            }

            CoordinateInput.Type.LatLonDegMin,
            CoordinateInput.Type.LatLonDegMinSec -> {
                // Degrees must be integers. A negative value is moved into the toggle and the
                // field rewritten as positive, so "-74" checks E/W and shows "74". Minutes and
                // seconds are not checked here; parseDmsCoord reads bad values as 0.
                val lonDegStr = lonDegET.text.toString()
                try {
                    val lonDeg = lonDegStr.toInt()
                    if (!checkRange(lonDegET, lonDeg.toDouble(), -180.0, 180.0)) return false
                    if (lonDeg < 0) {
                        tbLonEW.isChecked = true
                        lonDegET.setText((-lonDeg).toString())
                    }
                } catch (e: NumberFormatException) {
                    lonDegET.error = e.resolveErrorText()
                    return false
                }

                val latDegStr = latDegET.text.toString()
                try {
                    val latDeg = latDegStr.toInt()
                    if (!checkRange(latDegET, latDeg.toDouble(), -85.0, 85.0)) return false
                    if (latDeg < 0) {
                        tbLatNS.isChecked = true
                        latDegET.setText((-latDeg).toString())
                    }
                } catch (e: NumberFormatException) {
                    latDegET.error = e.resolveErrorText()
                    return false
                }
                true
            }

            CoordinateInput.Type.MGRS -> {
                // The MGRS converter decides validity and supplies the error text; a valid entry
                // clears any old error.
                val valid = mgrsConverter.isValid(mgrsET.text.toString())
                mgrsET.error = if (!valid) mgrsConverter.getErrorMessage(this) else null
                valid
            }

            CoordinateInput.Type.UTM -> {
                // Only the zone is checked here. Bad easting or northing text makes parseUtm
                // return null later.
                if (splitUtmZone(utmZoneET.text.toString()) == null) {
                    utmZoneET.error = getString(R.string.value_invalid)
                    return false
                }
                true
            }

            CoordinateInput.Type.Proj4 -> {
                // Northing is checked before easting; both only need to be numbers, since no range
                // is given.
                if (!validateField(northingET)) return false
                validateField(eastingET)
            }

            // A plugin format is never rejected here; the plugin parses the input itself.
            CoordinateInput.Type.Plugin -> true

            else -> {
                if (!validateField(northingET)) return false
                validateField(eastingET)
            }
        }
    }

    /**
     * Empty text gets value_empty and non-numeric text gets value_invalid; otherwise the inclusive
     * range check decides.
     */
    private fun validateField(et: EditText, rangeMin: Double = -Double.MAX_VALUE, rangeMax: Double = Double.MAX_VALUE): Boolean {
        val entry = et.text.toString()
        return try {
            val num = entry.toDouble()

            checkRange(et, num, rangeMin, rangeMax)
        } catch (e: NumberFormatException) {
            et.error = if (entry.isEmpty()) getString(R.string.value_empty) else getString(R.string.value_invalid)
            false
        }
    }

    /**
     * Both bounds are inclusive, and success clears any earlier error on the field.
     */
    private fun checkRange(et: EditText, value: Double, rangeMin: Double, rangeMax: Double): Boolean {
        try {
            if (value < rangeMin) {
                setFieldError(et, getString(R.string.value_out_of_range))
                return false
            } else if (value > rangeMax) {
                setFieldError(et, getString(R.string.value_out_of_range))
                return false
            }
        } catch (e: NumberFormatException) {
            setFieldError(et, getString(R.string.value_invalid))
            return false
        }

        setFieldError(et, null)
        return true
    }

    /**
     * The error goes to the enclosing TextInputLayout when that is the field's direct parent,
     * otherwise onto the EditText itself.
     */
    private fun setFieldError(editText: EditText, err: String?) {
        val parent = editText.parent
        if (parent != null && parent is TextInputLayout) {
            parent.error = err
        } else {
            editText.error = err
        }
    }

    /**
     * Set the visibility of the seconds fields.
     */
    private fun setSecondsVisible(visible: Boolean) {
        // Hides the row containing each seconds field along with the seconds labels.
        val visibility = if (visible) View.VISIBLE else View.GONE

        (latSecET.getParent() as ViewGroup).visibility = visibility
        (lonSecET.getParent() as ViewGroup).visibility = visibility
        tvLabelLatSec.visibility = visibility
        tvLabelLonSec.visibility = visibility
    }

    /**
     * Hide the result info view.
     */
    internal fun hideResult() {
        ViewAnimations.fadeOut(this, resultContainer)
    }

    /**
     * Show result info view.
     */
    internal fun showResult() {
        ViewAnimations.fadeIn(this, resultContainer)
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        // not used here
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        // 123: confirmation to save before leaving
        when (actionCode) {
            // The "Save" answer to the leave question opens the name dialog; the name dialog's own
            // result arrives through onNamesEntered.
            123 -> {
                coord?.let {
                    showCoordInfo(it)
                }
            }
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        // "Don't save" on the leave question closes the screen at once, without the exit
        // transition.
        if (actionCode == 123) finish()
    }

    override fun onDialogCancelled(actionCode: Int) {
        // not used here
    }

    /**
     * Touching either hemisphere toggle invalidates the shown result, just like a text edit.
     * Returning false lets the toggle still handle the touch.
     */
    private fun onToggleTouch(v: View, event: MotionEvent): Boolean {
        if (parseButton.isSelected) parseButton.isSelected = false
        return false
    }

    /**
     * Called when parse button (FAB) was clicked.
     */
    private fun onParseClick(view: View) {
        // Selected means the input matches coord. When editing, the waypoint is moved and the
        // screen closes; when new, the upgrade check may stop here, otherwise the name dialog
        // opens. Unselected means parse.
        if (parseButton.isSelected) {
            if (savedWaypoint != null) {
                saveWaypointChanges()
                finishWithTransition()
            } else {
                if (AppUtils.checkAndShowUpgrade(this)) {
                    return
                }
                showCoordInfo(coord!!)
            }
            return
        }

        validateAndParse()
    }

    /**
     * Only the position changes; the waypoint's name and other data stay. Does nothing without
     * both a waypoint and a coordinate.
     */
    private fun saveWaypointChanges() {
        val wp = savedWaypoint ?: return
        val coord = coord ?: return

        val wpStore = WaypointStore.getOrCreate(this)
        wp.setPosition(coord.latitude, coord.longitude)
        wpStore.updateAndNotify(wp)
    }

    /**
     * Leave the screen; an edited waypoint is saved, a new one may be saved after asking.
     */
    private fun handleBackNavigation() {
        // Without a coordinate the screen just closes. An edited waypoint is saved silently. When
        // an upgrade prompt applies, the screen closes without asking; otherwise the action-123
        // question is shown.
        if (coord != null) {
            if (savedWaypoint != null) {
                saveWaypointChanges()
                finishWithTransition()
            } else if (AppUtils.shouldShowUpgrade(this)) {
                finishWithTransition()
            } else {
                val dlg = ConfirmDialog()
                val b = Bundle()
                b.putString("bt.pos.txt", getString(R.string.save))
                b.putString("bt.neg.txt", getString(R.string.dont_save))
                b.putString("title", getString(R.string.save_waypoint_title))
                b.putString("msg", getString(R.string.save_waypoint_msg))
                b.putInt("action", 123)

                dlg.arguments = b
                DialogHelper.showDialog(this, dlg)
            }
        } else {
            finishWithTransition()
        }
    }

    override fun onBackPressed() {

        // System back follows the same save-or-ask rules as the Up button.
        handleBackNavigation()
    }

    /**
     * Save waypoint and finish.
     */
    private fun saveWaypoint(coordinate: Coordinate?, name: String, address: String) {
        // Nothing is saved without a coordinate. Storing runs on the IO dispatcher, then a toast
        // shows the stored name and the screen closes.
        if (coordinate == null) return

        uiScope.launch {
            val wp = withContext(
                Dispatchers.IO,
                SaveWaypointCoroutine(name, coordinate, this@AddWaypointFromCoordinatesActivity, address)
            )
            Toast.makeText(
                this@AddWaypointFromCoordinatesActivity,
                getString(R.string.waypoint_saved, wp.name),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    override fun onNamesEntered(actionCode: Int, values: Array<String>, extra: Bundle) {
        // The upgrade check can block saving. The second dialog value is passed on as the address.
        if (AppUtils.checkAndShowUpgrade(this)) return

        saveWaypoint(coord, values[0], values[1])
    }

    /**
     * Finish the activity with an simple transition.
     */
    private fun finishWithTransition() {
        // finishAfterTransition plays an exit transition when the activity has one and otherwise
        // finishes normally.
        finishAfterTransition()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action triggers a parse. The listener is registered on the longitude,
        // northing and MGRS fields only.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateAndParse()
            return true
        }
        return false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    /**
     * Any edit clears the selected state, so the next FAB press parses the changed input instead
     * of saving the old coord.
     */
    override fun afterTextChanged(s: Editable) {
        if (parseButton.isSelected) parseButton.isSelected = false
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
     */
    internal fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(inputViewFlipper.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The output EPSG comes from the reference system and falls back to "epsg:4326". coordType
     * must be non-null. Proj4 formats are formatted in their own SRID, and generic and plugin
     * formats fall back to degrees.
     */
    internal fun createCoordConverter(coordType: CoordinateInput?, refSystem: CoordinateInput?): CoordProvider {
        var outputEpsg: String? = null
        if (refSystem != null) {
            outputEpsg = AppUtils.epsgCodeToString(refSystem.srid)
        }
        if (outputEpsg == null) {
            outputEpsg = "epsg:4326"
        }

        return when (coordType!!.type) {
            CoordinateInput.Type.LatLon -> CoordFormatter.DegreesFormatter(this, outputEpsg)
            CoordinateInput.Type.LatLonDegMin -> CoordFormatter.DegMinFormatter(this, outputEpsg)
            CoordinateInput.Type.LatLonDegMinSec -> CoordFormatter.DegMinSecFormatter(this, outputEpsg)
            CoordinateInput.Type.MGRS -> CoordFormatter.MgrsFormatter()
            CoordinateInput.Type.UTM -> CoordFormatter.UtmFormatter()
            CoordinateInput.Type.Proj4 -> CoordFormatter.DecimalFormatter(this, coordType.srid)
            else -> CoordFormatter.DegreesFormatter(this, outputEpsg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Order matters below: format lists and the plugin view come before the spinners, spinners
        // before the preference selection, and intent extras last, because setLatLon needs the
        // fields and coordFormat.
        setContentView(R.layout.add_waypoint_from_coordinates)

        if (EdgeToEdge2.edgeToEdgeSupported()) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(rootView)

            enableEdgeToEdge()
        }


        inputViewFlipper = findViewById(R.id.input_view_flipper)

        val fsm = CoordFormatManager(this)
        // The manager must provide all four built-in types; a missing one throws here.
        ctLatLon = fsm.findByType(CoordinateInput.Type.LatLon)!!
        ctLatLonDMS = fsm.findByType(CoordinateInput.Type.LatLonDegMinSec)!!
        ctUTM = fsm.findByType(CoordinateInput.Type.UTM)!!
        ctMGRS = fsm.findByType(CoordinateInput.Type.MGRS)!!

        coordFormats.addAll(fsm.coordTypes)
        val ms = MapSettings.getSpecifics(this)

        projReg = ms.getProjectionRegistry(this)
        val epsgEntries = ms.getEpsgCodes()
        // Long/lat EPSG entries become reference systems and every other entry becomes a projected
        // input format. With one geographic entry A and one projected entry B, refSystems becomes
        // [4326, A] and coordFormats gains B.
        epsgEntries?.let {
            for (epsg in it) {
                val datum = fsm.describeEpsgEntry(this, epsg)
                if (projReg.isLongLat(epsg)) {
                    if (refSystems.size == 0) {
                        // The 4326 entry is added once, before the first geographic entry, so
                        // plain WGS84 stays selectable in the reference spinner.
                        val latLon = CoordinateInput(CoordinateInput.Type.Proj4, fsm.describeEpsgEntry(this, 4326), true, 4326)
                        refSystems.add(latLon)
                    }
                    val refCoord = CoordinateInput(CoordinateInput.Type.Proj4, datum, true, epsg)
                    refSystems.add(refCoord)
                    noRefSystems = false
                } else {
                    val proj4Input = CoordinateInput(CoordinateInput.Type.Proj4, datum, false, epsg)
                    coordFormats.add(proj4Input)
                }
            }
        }

        val pluginManager = ms.getPluginManager(this)
        val criteria = CoordinateMatchCriteria()
        val mode = MatchingCriteria.Requirement.MUST
        // The query requires both text and coordinate matching; the pro version also asks for
        // marker-overlay display.
        val query = criteria.setTextCriteria(mode).setCoordinateCriteria(mode)
        if (AppUtils.isProVersion(application)) query.setDisplayLocations(CoordinateParser.DisplayLocation.MarkerOverlay)

        val coordParserPlugin = pluginManager.findLayer(query)
        // The plugin is used only if it needs no feature, or if the feature it needs is enabled.
        if (coordParserPlugin != null && (!coordParserPlugin.requiresFeature() || coordParserPlugin.requiresFeature() && FeatureChecker.isEnabled(this))) {
            val pluginInput = CoordinateInput(CoordinateInput.Type.Plugin, coordParserPlugin.getLabel(this), false)
            coordFormats.add(pluginInput)

            // The parser is registered under its spinner entry so that parseInput can find it.
            val parser = coordParserPlugin as CoordinateParser
            pluginFormats[pluginInput] = parser

            val pluginView = parser.createView(layoutInflater, inputViewFlipper, this, this)
            inputViewFlipper.addView(pluginView)
            // The index is read after addView, so it points at the plugin view for
            // updateInputView.
            pluginInput.pluginChild = inputViewFlipper.indexOfChild(pluginView)
        }

        // Provisional format; the preference-based choice below replaces it.
        coordFormat = coordFormats[0]

        coordFormatSpinner = findViewById(R.id.coord_format_spinner)
        val coordFormatAdapter = ArrayAdapter<CoordinateInput>(this, android.R.layout.simple_spinner_item, coordFormats)
        coordFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        coordFormatSpinner.adapter = coordFormatAdapter
        coordFormatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Every spinner selection goes through onCoordFormatChanged, which also rewrites
                // the fields from coord.
                val ct = coordFormatSpinner.getItemAtPosition(position) as CoordinateInput
                onCoordFormatChanged(ct)
            }

            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }

        latLonRefSystemSpinner = findViewById(R.id.ref_system_spinner)
        if (noRefSystems) {
            latLonRefSystemSpinner.visibility = View.GONE

        } else {
            val refAdapter = ArrayAdapter<CoordinateInput>(this, android.R.layout.simple_spinner_item, refSystems)
            refAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            latLonRefSystemSpinner.adapter = refAdapter
            latLonRefSystemSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Positions match refSystems, since the adapter is backed by that same list.
                    val crsRef = refSystems[position]
                    onRefSystemChanged(crsRef)
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }
        }

        // Every field gets the text watcher, so any edit clears the FAB selection.
        latET = findViewById(R.id.et_lat)
        latET.addTextChangedListener(this)

        lonET = findViewById(R.id.et_lon)
        lonET.addTextChangedListener(this)
        lonET.setOnEditorActionListener(this)
        utmZoneET = findViewById(R.id.et_utm_zone)
        utmZoneET.addTextChangedListener(this)
        northingET = findViewById(R.id.et_northing)
        northingET.addTextChangedListener(this)
        northingET.setOnEditorActionListener(this)
        eastingET = findViewById(R.id.et_easting)
        eastingET.addTextChangedListener(this)

        mgrsET = findViewById(R.id.et_mgrs)
        mgrsET.addTextChangedListener(this)
        mgrsET.setOnEditorActionListener(this)

        latDegET = findViewById(R.id.et_lat_deg)
        latDegET.addTextChangedListener(this)
        latMinET = findViewById(R.id.et_lat_min)
        latMinET.addTextChangedListener(this)
        latSecET = findViewById(R.id.et_lat_sec)
        latSecET.addTextChangedListener(this)

        lonDegET = findViewById(R.id.et_lon_deg)
        lonDegET.addTextChangedListener(this)
        lonMinET = findViewById(R.id.et_lon_min)
        lonMinET.addTextChangedListener(this)
        lonSecET = findViewById(R.id.et_lon_sec)
        lonSecET.addTextChangedListener(this)

        tvLabelLatSec = findViewById(R.id.tv_label_lat_sec)
        tvLabelLonSec = findViewById(R.id.tv_label_lon_sec)

        // Both hemisphere toggles share one listener, which clears the FAB selection on touch.
        val tbTouchListener = View.OnTouchListener { v, event -> onToggleTouch(v, event) }
        tbLatNS = findViewById(R.id.tb_lat_ns)
        tbLatNS.setOnTouchListener(tbTouchListener)
        tbLonEW = findViewById(R.id.tb_lon_ew)
        tbLonEW.setOnTouchListener(tbTouchListener)


        resultContainer = findViewById(R.id.result_container)
        nameTV = findViewById(R.id.tv_name)
        coordTV = findViewById(R.id.tv_coord)
        adrTV = findViewById(R.id.tv_address)
        distTV = findViewById(R.id.tv_distance)
        altTV = findViewById(R.id.tv_altitude)

        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment
        // The preview starts with drawing off until the first result sets its center. If no config
        // is returned, the preview is not initialised here.
        val previewCfg = mapPreviewFragment.createInitConfig(this)?.apply {
            doDraw = false
        }
        if (previewCfg != null) {
            mapPreviewFragment.applyInitConfig(this, previewCfg)
        }


        previewImage = findViewById(R.id.preview_image)

        parseButton = findViewById(R.id.parse_button)
        parseButton.setOnClickListener { view -> onParseClick(view) }

        val actionbar: ActionBar? = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)

        // The location is read once; all distance texts on this screen use this snapshot.
        this.lastLocation = LocationProvider2.getLocation(this)
        mapHelper = CrosshairRenderer(this)

        var coordFormatType: CoordinateInput?
        var refSys: CoordinateInput? = null
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Maps the stored preference to a default format, with "latlon" as the fallback. DM and
        // DMS both map to the DMS entry, and the spinner position is taken from the enum ordinal.
        when (prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")) {
            "pref_def_coords_latlon" -> {
                coordFormatType = ctLatLon
            }

            "pref_def_coords_latlon.dm", "pref_def_coords_latlon.dms" -> {
                coordFormatType = ctLatLonDMS
                coordFormatSpinner.setSelection(CoordinateInput.Type.LatLonDegMinSec.ordinal)
            }

            "pref_def_coords_utm" -> {
                coordFormatType = ctUTM
                coordFormatSpinner.setSelection(CoordinateInput.Type.UTM.ordinal)
            }

            "pref_def_coords_mgrs" -> {
                coordFormatType = ctMGRS
                coordFormatSpinner.setSelection(CoordinateInput.Type.MGRS.ordinal)
            }

            else -> coordFormatType = ctLatLon
        }

        // Matches the stored "epsg:..." preference against the reference systems' SRIDs and
        // selects the first match. With no match, refSys stays null.
        if (!noRefSystems && prefs.contains("pref_def_coord_ref")) {
            val ref = prefs.getString("pref_def_coord_ref", "epsg:4326")
            val crsEpsg = AppUtils.epsgStringToCode(ref!!)

            for (i in 0 until refSystems.size) {
                val crsRef = refSystems.get(i)
                if (crsRef.srid == crsEpsg) {
                    refSys = crsRef
                    latLonRefSystemSpinner.setSelection(i)
                    break
                }
            }
        }

        // The choices are assigned directly so the first updateInputView uses them.
        coordFormat = coordFormatType
        refSystem = refSys
        updateInputView()

        intent?.also { intent ->
            if (intent.hasExtra("coords.latlon")) {
                val latlon = getIntent().getDoubleArrayExtra("coords.latlon")
                if (latlon != null && latlon.size > 1) {
                    setLatLon(latlon[0], latlon[1])
                    coord = Coordinate(latlon[0], latlon[1])
                }
            }
            // "wp.id" switches to edit mode. The waypoint's location fills the fields, and
            // parseInput runs at once so the result and selected state appear without a press.
            if (intent.hasExtra("wp.id")) {
                val wpId = intent.getLongExtra("wp.id", -1)
                savedWaypoint = WaypointStore.getOrCreate(this).getWaypoint(wpId)
                setTitle(R.string.edit_waypoint)

                savedWaypoint?.location?.also { loc ->
                    setLatLon(loc.latitude, loc.longitude)
                }

                parseInput()
            }
            if (intent.hasExtra("folderId")) {
                this.folderId = intent.getLongExtra("folderId", -1)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // item 1: save
        menu.add(0, 1, 0, R.string.save).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Save is enabled only while a coordinate exists. applyCoord refreshes this through
        // invalidateOptionsMenu after each parse.
        val miSave = menu.findItem(1)
        miSave?.isEnabled = coord != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow follows the same save-or-ask rules as system back.
            android.R.id.home -> {
                handleBackNavigation()
                return true
            }

            // save
            1 -> {
                // With no coordinate, the item does nothing. When editing, it moves the waypoint
                // and closes; otherwise it opens the name dialog.
                coord?.also {
                    if (savedWaypoint != null) {
                        saveWaypointChanges()
                        finishWithTransition()
                    } else
                        showCoordInfo(it)
                }
                return true
            }

            // describe the selected coordinate reference system
            2 -> {
                val dlg = ConfirmDialog()
                val b = Bundle()
                b.putBoolean("bt.pos.visible", false)
                b.putString("bt.neg.txt", getString(R.string.close))
                b.putString("title", "Proj4")
                val sb = StringBuilder()
                this.coordFormat?.also { currentCoordFormat ->
                    val registry = ProjectionRegistry.getInstance()
                    if (currentCoordFormat.hasRefSystem && refSystem != null) {
                        sb.append(registry.getCrsDescription(applicationContext, refSystem!!.srid))
                        sb.append(":\n")
                        sb.append(registry.getProj4String(refSystem!!.srid))
                    } else {
                        if (currentCoordFormat.srid != -1) {
                            sb.append(registry.getCrsDescription(applicationContext, currentCoordFormat.srid))
                            sb.append(":\n")
                            sb.append(registry.getProj4String(currentCoordFormat.srid))
                        } else {
                            sb.append("No proj4 definition for ").append(currentCoordFormat.label)
                        }
                    }
                }
                b.putString("msg", sb.toString())
                dlg.arguments = b
                DialogHelper.showDialog(this, dlg)

                return true
            }

            // fill in a fixed test position
            3 -> {
                lonET.setText(String.format(Locale.US, "%s", -74.044533))
                latET.setText(String.format(Locale.US, "%s", 40.689249))
                return true
            }
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only coord is stored; its name and address travel inside the parcel.
        super.onSaveInstanceState(outState)
        coord?.apply {
            outState.putParcelable("coord", this)
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("coord")) {
            // After the coord is restored, parseInput parses the current fields again, which
            // replaces coord when that parse succeeds.
            this.coord = savedInstanceState.getParcelable<Coordinate>("coord")
            parseInput()
        }
    }

    override fun onDestroy() {
        // The scope is cancelled before super, so pending resolve or save coroutines stop before
        // the screen is torn down.
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * Parcelable latitude/longitude with an optional name and address. The cached distance text is
     * not written to the parcel.
     */
    internal class Coordinate : Parcelable {

        val latitude: Double
        val longitude: Double

        var name: String? = null
        var address: String? = null

        private var distanceText: String? = null

        /**
         * Read order must match writeToParcel: latitude, longitude, name, address. The delegated
         * constructor's default name is overwritten by the parcel value.
         */
        private constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble()) {
            name = parcel.readString()
            address = parcel.readString()
        }

        constructor(pd: CoordPair) : this(pd.latitude, pd.longitude)

        constructor(latitude: Double, longitude: Double) {
            this.latitude = latitude
            this.longitude = longitude
            // Every new coordinate starts with this name. coordFromProjected or the parcel
            // constructor may replace it.
            this.name = "Default_GPS"
        }

        fun describeDistance(ctx: Context, loc: Location): String {
            // The text is computed once per instance from the first location passed; later calls
            // return the cached text even with a different location.
            if (distanceText == null) {
                val target = Location("")
                target.latitude = latitude
                target.longitude = longitude
                // distanceTo gives meters, which UnitFormatter turns into the user's distance
                // unit.
                val dist = loc.distanceTo(target)
                val formattedDistance = UnitFormatter.formatDistance(dist.toDouble(), null).format(ctx)

                distanceText = StringFormatter.getStringWithSuffix(ctx, R.string.distance, ": ", formattedDistance)
            }

            return distanceText!!
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(latitude)
            dest.writeDouble(longitude)
            dest.writeString(name)
            dest.writeString(address)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Coordinate> = object : Parcelable.Creator<Coordinate> {
                override fun createFromParcel(parcel: Parcel): Coordinate {
                    return Coordinate(parcel)
                }

                override fun newArray(size: Int): Array<Coordinate?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * converter is shared by all activity instances, so updateFields reads each angle's parts
     * right after setDecimal, before loading the next value.
     */
    companion object {
        // Shared angle used to split decimal degrees into degree, minute and second fields
        private val converter by lazy { DmsAngle(0.0) }
    }
}
