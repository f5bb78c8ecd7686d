package app.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ProjectionRegistry
import com.miberen.mapapp.ResourceIdBlockE
import Q.MatchingCriteria
import R.CoordinateMatchCriteria
import R.CoordinateParser

class CoordFormatManager(activity: Activity) {

    private val projectionManager: ProjectionRegistry
    private val pluginFormats = HashMap<CoordinateInput, CoordinateParser>()

    val coordTypes = listOf(
        CoordinateInput(
            CoordinateInput.Type.LatLon,
            activity.applicationContext.getString(ResourceIdBlockE.coord_format_latlon), true
        ),
        CoordinateInput(
            CoordinateInput.Type.LatLonDegMin, "DDD MMM.MM",
            true
        ),
        CoordinateInput(
            CoordinateInput.Type.LatLonDegMinSec,
            activity.applicationContext.getString(ResourceIdBlockE.coord_format_latlon_dms), true
        ),
        CoordinateInput(CoordinateInput.Type.UTM, "UTM (WGS84)", false),
        CoordinateInput(CoordinateInput.Type.MGRS, "MGRS/USNG (WGS84)", false)
    )

    val formats = ArrayList<CoordinateInput>()

    /**
     * Adds a format for each configured EPSG code and, if a plug-in coordinate format
     * is available, appends it to the list of available formats.
     **/
    init {

        val ctx = activity.applicationContext
        val layerProvider = MapSettings.getSpecifics(ctx)

        projectionManager = layerProvider.getStyleProvider(ctx)
        layerProvider.getDefaultZoomLevels()?.forEach {
            formats.add(CoordinateInput(CoordinateInput.Type.Proj4, describeEpsgEntry(ctx, it), false, srid = it))
        }

        val cache = layerProvider.getTileCache(ctx)

        val matchMode = MatchingCriteria.Requirement.MUST
        val criteria = CoordinateMatchCriteria().setTextCriteria(matchMode).setCoordinateCriteria(matchMode)
        if (AppUtils.isProVersion(activity.application)) criteria.setDisplayLocations(CoordinateParser.DisplayLocation.MarkerOverlay)

        cache.findLayer(criteria)?.let {
            if (!it.requiresFeature() || (it.requiresFeature() && FeatureChecker.isAvailable(ctx))) {
                CoordinateInput(CoordinateInput.Type.Plugin, it.getLabel(ctx), false).also { ci ->
                    formats.add(ci)
                    pluginFormats[ci] = it as CoordinateParser
                }
            }
        }
    }

    /**
     * Creates and returns a formatter `CoordProvider` based on the given [coordType] and [pluginType].
     *
     * @param context The context used for obtaining resources.
     * @param coordType The type of coordinate, specifying the format (e.g., LatLon, MGRS, UTM).
     * @param pluginType Optional. An instance of `CoordinateInput` whose SRID selects the reference system.
     *
     * @return A corresponding `CoordProvider` instance for the specified coordinate type, or null
     * if the specified type is not supported.
     */
    private fun createFormatter(context: Context, coordType: CoordinateInput, pluginType: CoordinateInput?): CoordProvider? {

        val epsgStr = if (pluginType != null) {
            AppUtils.epsgCodeToString(pluginType.srid)
        } else {
            null
        } ?: "epsg:4326"

        return when(coordType.type) {
            CoordinateInput.Type.LatLon -> {
                CoordFormatter.DegreesFormatter(context, epsgStr)
            }
            CoordinateInput.Type.LatLonDegMin -> {
                CoordFormatter.DegMinFormatter(context, epsgStr)
            }
            CoordinateInput.Type.LatLonDegMinSec -> {
                CoordFormatter.DegMinSecFormatter(context, epsgStr)
            }
            CoordinateInput.Type.MGRS -> {
                CoordFormatter.MgrsFormatter()
            }
            CoordinateInput.Type.UTM -> {
                CoordFormatter.UtmFormatter()
            }
            CoordinateInput.Type.Proj4 -> {
                CoordFormatter.DecimalFormatter(context, coordType.srid)
            }
            else -> {
                null
            }
        }
    }

    private fun readPreferredType(ctx: Context, prefs: SharedPreferences): CoordinateInput? {
        val coordFormatProp = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val coordRefProp = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return resolveCoordType(ctx, coordFormatProp, coordRefProp)
    }

    private fun resolveCoordType(ctx: Context, coordFormat: String, coordRef: String): CoordinateInput? {
        when(coordFormat) {
            "pref_def_coords_latlon.dms" -> if ("epsg:4326" == coordRef) {
                return findByType(CoordinateInput.Type.LatLonDegMinSec)
            }
            "pref_def_coords_latlon.dm" -> if ("epsg:4326" == coordRef) {
                return findByType(CoordinateInput.Type.LatLonDegMin)
            }
            "pref_def_coords_latlon" -> if ("epsg:4326" == coordRef) {
                return findByType(CoordinateInput.Type.LatLon)
            }
            "pref_def_coords_mgrs" -> return findByType(CoordinateInput.Type.MGRS)
            "pref_def_coords_utm" -> return findByType(CoordinateInput.Type.UTM)
            "pref_def_coords_nztm" -> return CoordinateInput(CoordinateInput.Type.Proj4, "", false, 2193)

        }

        val pm = MapSettings.getSpecifics(ctx).getStyleProvider(ctx)
        val srid = AppUtils.epsgStringToCode(coordRef)
        if (srid != -1) {
            val isLongLat = pm.isLongLat(srid)
            return CoordinateInput(CoordinateInput.Type.Proj4, "", srid = srid, isLongLat = isLongLat)
        }

        return null
    }

    /**
     * Formats the given geographical coordinate into a string representation based on the specified coordinate type.
     *
     * @param ctx The application context used to access resources and create format providers.
     * @param coordType The type of coordinate format to use (e.g., Degrees, MGRS, UTM).
     * @param lat The latitude of the coordinate.
     * @param lon The longitude of the coordinate.
     *
     * @return A string representing the formatted geographical coordinate.
     */
    fun formatCoordinate(ctx: Context, coordType: CoordinateInput, lat: Double, lon: Double): String {
        createFormatter(ctx, coordType, null)?.format(lat, lon)?.let { return it }
        return if (pluginFormats.containsKey(coordType))  {
            (pluginFormats[coordType]?.reverseGeocode(lat, lon)) ?: ctx.getString(AppRes.CommonStrings.coord_format_failed)
        } else {
            ctx.getString(AppRes.CommonStrings.coord_format_failed)
        }
    }

    fun findByType(type: CoordinateInput.Type): CoordinateInput? = coordTypes.find { it.type == type }

    fun getDefaultFormat(ctx: Context): CoordinateInput? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return readPreferredType(ctx, prefs)
    }

    fun describeEpsgEntry(ctx: Context, srid: Int): String {
        return StringBuilder(projectionManager.getCrsDescription(ctx, srid)).apply {
            val datumId = projectionManager.getDatumId(srid)
            if (datumId != 0) {
                this.append(" (").append(projectionManager.getDatumNameForCode(datumId)).append(")")
            }
        }.toString()
    }
}
