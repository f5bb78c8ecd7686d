/*
 * Holds default values for the line-width, color and flag preferences of several map overlays, and
 * converts stored preferences back into drawing sizes. The private constructor reads dimensions
 * and colors from resources once into the defaults map; line-width defaults are kept as seek-bar
 * progress values, not as dimensions. writeDefaults copies a fixed set of these entries into the
 * given preferences and records in a separate preferences file that it has done so. The
 * companion's getters read those progress values back and turn them into dimensions with the same
 * min/max resources. A stored value of -1 means no value, and the getters then fall back to a
 * plain resource dimension.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import app.util.ErrorLog
import baseres.BaseColorIds
import baseres.BaseDimenIds
import com.miberen.mapapp.ui.SeekBarHelper
import navigation.NavigableRouteOverlay

/**
 * Helper to get and set colors and style related stuff.
 */
class StyleDefaults private constructor(context: Context) {

    // pref key -> default value
    private val defaults: HashMap<String, Any> = HashMap()

    /**
     * The resources are read only here, so each instance keeps the values that the Context's
     * configuration gave when it was built.
     */
    init {
        val res = context.resources

        // The pref width is turned into a progress value within the max/min range.
        // getLocOverlayLineWidth reverses this with progressToValue and the same max/min pair.
        defaults["pref_loc_overlay_style_line_width_int"] =
            SeekBarHelper.valueToProgress(
                res.getDimension(DimenIds.pref_loc_overlay_style_line_width),
                res.getDimension(DimenIds.max_loc_overlay_line_width),
                res.getDimension(DimenIds.min_loc_overlay_line_width)
            )
        defaults["pref_loc_overlay_style_color"] =
            ContextCompat.getColor(context, BaseColorIds.pref_loc_overlay_style_line_color)

        defaults["pref_live_track_style_line_width_int"] =
            SeekBarHelper.valueToProgress(
                res.getDimension(DimenIds.pref_live_track_style_line_width),
                res.getDimension(DimenIds.max_live_track_line_width),
                res.getDimension(DimenIds.min_live_track_line_width)
            )
        defaults["pref_live_track_style_color"] =
            ContextCompat.getColor(context, ColorIds.pref_live_track_style_line_color)
        // The only Boolean default. putDefault writes it with putBoolean.
        defaults["pref_live_track_style_type_bc"] = false

        defaults["pref_track_style_line_width_int"] =
            SeekBarHelper.valueToProgress(
                res.getDimension(DimenIds.pref_track_style_line_width),
                res.getDimension(DimenIds.max_track_line_width),
                res.getDimension(DimenIds.min_track_line_width)
            )
        defaults["pref_track_style_color"] =
            ContextCompat.getColor(context, ColorIds.pref_track_style_line_color)

        // route view
        defaults["pref_route_style_line_width_int"] =
            SeekBarHelper.valueToProgress(
                res.getDimension(DimenIds.pref_route_style_line_width),
                res.getDimension(DimenIds.max_route_line_width),
                res.getDimension(DimenIds.min_route_line_width)
            )
        defaults["pref_route_style_color"] =
            ContextCompat.getColor(context, ColorIds.pref_route_style_line_color)

        // route edit
        defaults["pref_route_edit_style_width"] =
            res.getDimension(BaseDimenIds.pref_route_edit_style_line_width)
        defaults["pref_route_edit_style_color"] =
            ContextCompat.getColor(context, BaseColorIds.pref_route_edit_style_line_color)

        // route nav
        defaults["pref_route_nav_style_line_width_int"] =
            SeekBarHelper.valueToProgress(
                res.getDimension(DimenIds.pref_route_nav_style_line_width),
                res.getDimension(DimenIds.max_route_nav_line_width),
                res.getDimension(DimenIds.min_route_nav_line_width)
            )
        // The color comes from NavigableRouteOverlay instead of a color resource.
        defaults["pref_route_nav_style_color"] = NavigableRouteOverlay.getDefaultColor(context)
    }

    /**
     * The constructor is private, so an instance can only come from the constructor reference
     * passed to the companion's base type.
     */
    companion object : LazyValue<StyleDefaults, Context>(::StyleDefaults) {

        /**
         * Get the scale of the wps: 1 + the 'wp.size_100' setting / 100.
         */
        fun getWaypointScale(prefs: SharedPreferences): Float {
            // The integer is divided as a float. For example, 50 gives 1.5 and a missing key gives
            // 1.0. A negative setting gives a scale below 1.
            return 1f + (prefs.getInt("wp.size_100", 0) / 100f)
        }

        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            val res = ctx.resources
            // Any value other than "small" or "large" falls through to the medium size, and so
            // does a missing key.
            return when (prefs.getString("list_gridoverlay_labelsize", "medium")) {
                "small" -> res.getDimension(BaseDimenIds.grid_label_size_sml)
                "large" -> res.getDimension(BaseDimenIds.grid_label_size_lrg)
                else -> res.getDimension(BaseDimenIds.grid_label_size_med)
            }
        }

        fun getGridLineColor(ctx: Context, prefs: SharedPreferences): Int {
            // The stored color is used if present. Otherwise the default grid color resource is
            // used.
            return prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, ColorIds.def_grid_line_color))
        }

        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val lineWidth = prefs.getString("pref_gridoverlay_line_width", "normal")
            val res = ctx.resources
            // "thin" is two thirds of the location-style width, so a 6px dimension gives about
            // 3.96px. "wide" and any other value each use their own resource.
            return if ("thin" == lineWidth) {
                res.getDimension(BaseDimenIds.pref_loc_style_line_width) * 0.66f
            } else if ("wide" == lineWidth) {
                res.getDimension(DimenIds.grid_wide_line_width)
            } else res.getDimension(DimenIds.pref_grid_line_default)
        }

        fun parseCoordFormat(value: String?): CoordinateLayer.CoordinateType {
            // Unknown values and null both map to LATLON, so only "utm" selects UTM.
            return when (value) {
                "latlon" -> CoordinateLayer.CoordinateType.LATLON
                "utm" -> CoordinateLayer.CoordinateType.UTM
                else -> CoordinateLayer.CoordinateType.LATLON
            }
        }

        /**
         * Returns the current line width of the "mark my location" overlay style.
         */
        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            // -1 marks a missing value. Defaults written by writeDefaults are progress values and
            // should not equal -1.
            val value = prefs.getInt("pref_loc_overlay_style_line_width_int", -1)
            val res = ctx.resources
            // With no stored value, the base location-style width goes through clampScale with 4
            // instead of using this overlay's own default dimension.
            return if (value == -1) AppUtils.clampScale(
                res.getDimension(BaseDimenIds.pref_loc_style_line_width),
                4
            )
            else {
                val max = res.getDimension(DimenIds.max_loc_overlay_line_width)
                val min = res.getDimension(DimenIds.min_loc_overlay_line_width)
                // The max/min pair must match the one used in the constructor, or the progress
                // maps back to a different width.
                SeekBarHelper.progressToValue(value, max, min)
            }
        }

        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_track_style_line_width_int", -1)
            val res = ctx.resources
            // The early return uses the default dimension directly and does not round-trip it
            // through progress.
            if (value == -1) return res.getDimension(DimenIds.pref_track_style_line_width)
            val max = res.getDimension(DimenIds.max_track_line_width)
            val min = res.getDimension(DimenIds.min_track_line_width)
            return SeekBarHelper.progressToValue(value, max, min)
        }

        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_live_track_style_line_width_int", -1)
            val res = ctx.resources
            return if (value == -1) res.getDimension(DimenIds.pref_live_track_style_line_width)
            else {
                val max = res.getDimension(DimenIds.max_live_track_line_width)
                val min = res.getDimension(DimenIds.min_live_track_line_width)
                SeekBarHelper.progressToValue(value, max, min)
            }
        }

        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_route_style_line_width_int", -1)
            val res = ctx.resources
            return if (value == -1) res.getDimension(DimenIds.pref_route_style_line_width)
            else {
                val max = res.getDimension(DimenIds.max_route_line_width)
                val min = res.getDimension(DimenIds.min_route_line_width)
                SeekBarHelper.progressToValue(value, max, min)
            }
        }

        /**
         * Get the route nav line width.
         */
        fun getRouteNavLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_route_nav_style_line_width_int", -1)
            val res = ctx.resources
            return if (value == -1) res.getDimension(DimenIds.pref_route_nav_style_line_width)
            else {
                val max = res.getDimension(DimenIds.max_route_nav_line_width)
                val min = res.getDimension(DimenIds.min_route_nav_line_width)
                SeekBarHelper.progressToValue(value, max, min)
            }
        }
    }

    private fun putDefault(editor: SharedPreferences.Editor, key: String) {
        // A key with no entry is logged, not thrown, so writeDefaults still writes the remaining
        // keys.
        val defVal = defaults[key]
        if (defVal == null) {
            ErrorLog.logException(IllegalArgumentException("val($key) must not be null!"))
            return
        }

        // Any value type other than Float, Int or Boolean is logged and skipped.
        when (defVal) {
            is Float -> editor.putFloat(key, defVal)
            is Int -> editor.putInt(key, defVal)
            is Boolean -> editor.putBoolean(key, defVal)
            else -> ErrorLog.logException(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    /**
     * Set the default-values if neccessary.
     *
     * @param forceReset if true the defaults will be set even if the defaults have already been set.
     */
    fun writeDefaults(ctx: Context, prefs: SharedPreferences, forceReset: Boolean) {
        val internalPrefs = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)
        // The method returns early only when forceReset is false and the flag is already true. On
        // first use, with the flag missing, the defaults are written. After that they are written
        // only when forceReset is true.
        if (!(forceReset || !internalPrefs.getBoolean("_has_set_default_values", false))) return

        // Every entry goes into a single editor, so the listed keys are applied together and
        // overwrite any existing user values.
        val editor = prefs.edit()
        putDefault(editor, "pref_loc_overlay_style_line_width_int")
        putDefault(editor, "pref_loc_overlay_style_color")

        putDefault(editor, "pref_live_track_style_line_width_int")
        putDefault(editor, "pref_live_track_style_color")
        putDefault(editor, "pref_live_track_style_type_bc")

        putDefault(editor, "pref_track_style_line_width_int")
        putDefault(editor, "pref_track_style_color")

        // route view
        putDefault(editor, "pref_route_style_line_width_int")
        putDefault(editor, "pref_route_style_color")

        putDefault(editor, "pref_route_nav_style_line_width_int")
        putDefault(editor, "pref_route_nav_style_color")

        // apply() writes asynchronously. The flag below is stored in a different preferences file,
        // so the two writes are not atomic with each other.
        editor.apply()

        // The marker is stored in "_colors_and_style" and not in prefs, so clearing prefs alone
        // does not trigger a rewrite.
        internalPrefs.edit().putBoolean("_has_set_default_values", true).apply()
    }

    /**
     * Get the default for the given prefs-key.
     *
     * @return the default or null if no default is known for the given key.
     */
    fun getDefault(pKey: String): Any? {
        // The result is null for any key that has no entry in the defaults map, including the grid
        // and waypoint keys.
        return defaults[pKey]
    }

    /**
     * Get the [Int] value stored for [pkey], falling back to its default.
     */
    fun getDefaultInt(prefs: SharedPreferences, pkey: String): Int {
        // A missing default throws through the elvis branch. A non-Int default fails the cast, and
        // a stored non-Int value makes getInt throw, and both failures are rethrown as
        // IllegalStateException.
        getDefault(pkey)?.let {
            try {
                return prefs.getInt(pkey, it as Int)
            } catch (e: ClassCastException) {
                throw IllegalStateException("Default value type not fitting for key $pkey")
            }
        }
            ?: throw IllegalStateException("No default value for $pkey")
    }
}
