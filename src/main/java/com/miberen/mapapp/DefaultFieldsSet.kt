/*
 * Builds, for each map screen, an ordered list of integer field codes to show by default, together
 * with a preferences key for that screen's layout. Each subclass builds its list in a companion
 * function before the base constructor runs. Each list is capped at the number of available views,
 * and each one includes the coordinate format code read from preferences. The base init rejects an
 * empty view list, an empty code list or a null key, then appends an orientation suffix to the
 * key.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.View
import androidx.preference.PreferenceManager
import res.CommonBools

/**
 * Holds a list of views and a set of default fields per layout key.
 *
 * @property views The views available for the specified [layoutKey].
 * @property defaultFields The default fields.
 * @property layoutKey The layout key, suffixed with the current orientation.
 */
abstract class DefaultFieldsSet(
    ctx: Context,
    val views: ArrayList<View>,
    defFields: ArrayList<Int>,
    layoutKey: String?
) {

    /**
     * This is the same list object the subclass built, not a copy, so any later change to it is
     * also seen through this property.
     */
    val defaultFields = defFields
    val layoutKey: String

    /**
     * Every subclass caps its list at views.size, so an empty view list also yields an empty code
     * list, and construction fails with IllegalArgumentException.
     */
    init {
        if (views.isEmpty() || defaultFields.isEmpty()) {
            throw IllegalArgumentException()
        }

        // A null key is rejected here because the orientation suffix below needs a real string to
        // append to.
        if (layoutKey == null) {
            throw IllegalArgumentException()
        }

        // The key is suffixed by orientation, so each orientation gets its own entry: "omDfNav"
        // becomes "omDfNav_land" in landscape and "omDfNav_port" in portrait.
        val isLandscape = ctx.resources.getBoolean(CommonBools.ism_land)
        this.layoutKey = StringBuilder(layoutKey).append(if (isLandscape) "_land" else "_port").toString()
    }

    companion object {
        /**
         * Adds a code only while the list is below maxSize and reports whether it was added. The
         * earliest calls therefore win: with maxSize 3, the first three adds succeed and the rest
         * are dropped and return false. None of the callers shown here use the returned value.
         */
        fun addDefaultField(defaultFields: ArrayList<Int>, maxSize: Int, defaultField: Int): Boolean {
            if (defaultFields.size < maxSize) {
                defaultFields.add(defaultField)
                return true
            }
            return false
        }

        /**
         * Get the coordinate format code from preferences used as the default coordinate format.
         *
         * @param ctx The context to get the default shared preferences.
         * @return 41 for MGRS, 40 for UTM, otherwise 23
         */
        fun getCoordFormatCode(ctx: Context): Int {
            // An unset preference falls back to the lat/lon value, which, like any other
            // unrecognised string, reaches the else branch and gives 23.
            val value = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("pref_def_coord_format", "pref_def_coords_latlon")

            return when (value) {
                "pref_def_coords_mgrs" -> 41
                "pref_def_coords_utm" -> 40
                else -> 23
            }
        }
    }

    /**
     * The default list is built in a companion function so that it already exists when the base
     * init validates it. views.size is passed in as the cap.
     */
    class MyLocationDefaults(ctx: Context, views: ArrayList<View>) : DefaultFieldsSet(
        ctx,
        views,
        createMyLocationDefaults(ctx, views.size),
        "omDfLocMe"
    ) {

        companion object {
            /**
             * The order of the calls is the priority order. With 4 views the result is [coord
             * code, 7, 33, 19], and 1 and 3 are dropped.
             */
            private fun createMyLocationDefaults(ctx: Context, maxVals: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addDefaultField(result, maxVals, getCoordFormatCode(ctx))
                addDefaultField(result, maxVals, 7)
                addDefaultField(result, maxVals, 33)
                addDefaultField(result, maxVals, 19)
                addDefaultField(result, maxVals, 1)
                addDefaultField(result, maxVals, 3)

                return result
            }
        }
    }

    class NavDefaults(ctx: Context, views: ArrayList<View>) : DefaultFieldsSet(
        ctx,
        views,
        createNavDefaults(ctx, views.size),
        "omDfNav"
    ) {
        companion object {

            /**
             * The coordinate format code comes last here, so it is only included when there are at
             * least six views.
             */
            private fun createNavDefaults(ctx: Context, maxVals: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addDefaultField(result, maxVals, 32)
                addDefaultField(result, maxVals, 34)
                addDefaultField(result, maxVals, 56)
                addDefaultField(result, maxVals, 1)
                addDefaultField(result, maxVals, 8)
                addDefaultField(result, maxVals, getCoordFormatCode(ctx))

                return result
            }
        }
    }

    class GotoDefaults(ctx: Context, views: ArrayList<View>) : DefaultFieldsSet(
        ctx,
        views,
        createGotoDefaults(ctx, views.size),
        "omDfGt"
    ) {

        companion object {

            /**
             * As in the navigation list, the coordinate code is the sixth entry and is cut off
             * when there are fewer than six views. With 2 views the result is [16, 14].
             */
            private fun createGotoDefaults(ctx: Context, maxVals: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addDefaultField(result, maxVals, 16)
                addDefaultField(result, maxVals, 14)
                addDefaultField(result, maxVals, 7)

                addDefaultField(result, maxVals, 1)
                addDefaultField(result, maxVals, 4)
                addDefaultField(result, maxVals, getCoordFormatCode(ctx))

                return result
            }
        }
    }

    class RecordDefaults(ctx: Context, views: ArrayList<View>) : DefaultFieldsSet(
        ctx,
        views,
        createRecordDefaults(ctx, views.size),
        "omDfRc"
    ) {

        companion object {

            /**
             * With 3 views the result is [1, 24, 26]. The coordinate code needs six views to be
             * included.
             */
            private fun createRecordDefaults(ctx: Context, maxVals: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addDefaultField(result, maxVals, 1)
                addDefaultField(result, maxVals, 24)
                addDefaultField(result, maxVals, 26)
                addDefaultField(result, maxVals, 2)
                addDefaultField(result, maxVals, 7)
                addDefaultField(result, maxVals, getCoordFormatCode(ctx))

                return result
            }
        }
    }

    class RouteDefaults(ctx: Context, views: ArrayList<View>) : DefaultFieldsSet(
        ctx,
        views,
        createRouteDefaults(ctx, views.size),
        "omDfRt"
    ) {

        companion object {

            /**
             * With 5 views the result is [16, 14, 32, 7, 1], and the coordinate code is dropped.
             */
            private fun createRouteDefaults(ctx: Context, maxVals: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addDefaultField(result, maxVals, 16)
                addDefaultField(result, maxVals, 14)
                addDefaultField(result, maxVals, 32)
                addDefaultField(result, maxVals, 7)
                addDefaultField(result, maxVals, 1)
                addDefaultField(result, maxVals, getCoordFormatCode(ctx))

                return result
            }
        }
    }

    /**
     * Defaults for a layout stored under the given preferences name.
     *
     * @param ctx The context to use.
     * @param views The available views.
     * @param prefsName The preferences name of the layout.
     */
    class CustomDefaults(ctx: Context, views: ArrayList<View>, prefsName: String) : DefaultFieldsSet(
        ctx,
        views,
        createCustomDefaults(ctx, views.size),
        prefsName
    ) {
        companion object {
            /**
             * Seventeen candidate codes, with the coordinate code fifth. With 5 views the result
             * is [1, 2, 3, 4, coord code]. The layout key is the prefsName the caller passes in,
             * not a fixed string.
             */
            private fun createCustomDefaults(ctx: Context, maxVals: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addDefaultField(result, maxVals, 1)
                addDefaultField(result, maxVals, 2)
                addDefaultField(result, maxVals, 3)
                addDefaultField(result, maxVals, 4)
                addDefaultField(result, maxVals, getCoordFormatCode(ctx))
                addDefaultField(result, maxVals, 19)
                addDefaultField(result, maxVals, 7)
                addDefaultField(result, maxVals, 8)
                addDefaultField(result, maxVals, 10)
                addDefaultField(result, maxVals, 52)
                addDefaultField(result, maxVals, 14)
                addDefaultField(result, maxVals, 15)
                addDefaultField(result, maxVals, 16)
                addDefaultField(result, maxVals, 18)
                addDefaultField(result, maxVals, 9)
                addDefaultField(result, maxVals, 28)
                addDefaultField(result, maxVals, 12)

                return result
            }
        }
    }
}
