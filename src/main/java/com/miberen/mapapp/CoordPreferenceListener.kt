/*
 * Intercepts changes to the default coordinate reference and coordinate format list preferences,
 * keeping the two consistent with the help of a host that supplies shared preferences, finds other
 * preferences and applies a paired value. bindPreferences must run first: it registers this object
 * as change listener on both preferences and stores the host, which every later host call depends
 * on. A change goes through onPreferenceChange to handleCoordPreferenceChange. When that reports
 * it handled the change, the framework is told not to store the value, and the host applies it
 * together with the other preference. The class also removes preferences from a fragment and
 * offers a restart dialog for the custom locale setting.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.jakewharton.processphoenix.ProcessPhoenix
import app.ui.ConfirmDialog

/**
 * Handle preference changes that may have an impact on ui elements of the current preference page.
 *
 */
class CoordPreferenceListener(ctx: Context) : Preference.OnPreferenceChangeListener {
    /**
     * Handle preference callbacks with the help of the host.
     */
    interface PreferenceHost {
        /**
         * Returns null when no shared preferences are available; the handler then treats the
         * current stored values as unknown.
         */
        fun getSharedPreferences2(): SharedPreferences?
        fun findPreference2(key: CharSequence): Preference?
        fun applyPreferenceValue(preference: ListPreference, value: String, otherPrefKey: String, otherVal: String)
    }

    /**
     * Only the application context is kept; it supplies the unavailable summary text.
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * Stays null until bindPreferences receives both preferences; while null, every host call here
     * is skipped.
     */
    private var callback: PreferenceHost? = null

    private var coordFormatPref: Preference? = null

    private var coordRefPref: Preference? = null

    /**
     * Handle changes to the (default) coord format and reference system.
     */
    private fun handleCoordPreferenceChange(preference: Preference, value: Any?): Boolean {
        // Returns true only when the change was passed to the host through applyPreferenceValue.
        // For example, a new reference whose code is not 4326 but is long/lat, while the stored
        // format is pref_def_coords_utm, goes to the host with pref_def_coord_format as the other
        // key. Any other reference change falls through and only updates the format preference's
        // enabled state and summary.
        val sp = callback?.getSharedPreferences2()
        val projections = Proj4Transformer.getInstance()
        var handled = false

        when (preference.key) {
            "pref_def_coord_ref" -> {
                if (value is String) {
                    val epsgCode = MapFileStorage.epsgStringToCode(value)
                    // Redirection applies to long/lat codes other than 4326, and to code 27700,
                    // and only while a format from the three listed values is stored.
                    if ((epsgCode != 4326 && projections.isLongLat(epsgCode)) || epsgCode == 27700) {
                        val curFormatSetting = sp?.getString("pref_def_coord_format", "pref_def_coords_latlon")

                        val needsUpdate = "pref_def_coords_mgrs" == curFormatSetting
                                || "pref_def_coords_nztm" == curFormatSetting
                                || "pref_def_coords_utm" == curFormatSetting

                        if (needsUpdate) {
                            val pref = preference as ListPreference
                            callback?.applyPreferenceValue(pref, value, "pref_def_coord_format", curFormatSetting!!)
                            // Returning here skips the format preference update below.
                            return true
                        }
                    }
                }
                // Only long/lat references allow a format choice; otherwise the format preference
                // is disabled and labelled unavailable.
                coordFormatPref?.also {
                    if (value is String) {
                        val epsgCode = MapFileStorage.epsgStringToCode(value)
                        val isLatLon = projections.isLongLat(epsgCode)
                        if (isLatLon) {
                            it.isEnabled = true
                            it.summary = (it as ListPreference).entry
                        } else {
                            it.isEnabled = false
                            it.summary = appContext.getString(R.string.unavailable)
                        }
                    }
                }
            }
            "pref_def_coord_format" -> {
                val isTM = (value is String && "pref_def_coords_mgrs" == value ||
                        "pref_def_coords_nztm" == value ||
                        "pref_def_coords_utm" == value)

                // The paired check mirrors the reference branch, so choosing one of these formats
                // while a redirecting reference is stored hands both values to the host.
                if (isTM) {
                    val curCoordRefSetting = sp?.getString("pref_def_coord_ref", "epsg:4326")
                    if (curCoordRefSetting != null) {
                        val epsgCode = MapFileStorage.epsgStringToCode(curCoordRefSetting)
                        val isLatLon = epsgCode != 4326 && projections.isLongLat(epsgCode)
                        val isUTM = epsgCode == 27700
                        val validProjForConversion = isLatLon || isUTM
                        if (validProjForConversion) {
                            handled = true
                            callback?.applyPreferenceValue(
                                preference as ListPreference,
                                value as String,
                                "pref_def_coord_ref",
                                curCoordRefSetting
                            )
                        }
                    }
                }
            }
        }

        // Stays false for any key other than the two coordinate keys.
        return handled
    }

    private fun showRestartDialog(context: Context) {
        AlertDialog.Builder(context).apply {
            setMessage(R.string.restartMessage)
            // The positive button restarts the whole process; the negative button only closes the
            // dialog.
            setPositiveButton(R.string.restartButton) { di: DialogInterface, i: Int -> restartApp(context, di, i) }
            setNegativeButton(android.R.string.ok, null)
            create().show()
        }
    }

    /**
     * The dialog and button index are ignored; only the context is needed for the restart.
     */
    private fun restartApp(context: Context, di: DialogInterface, i: Int) {
        ProcessPhoenix.triggerRebirth(context)
    }

    /**
     * Handle changes to some 'custom' preference values.
     */
    fun onCustomPreference(ctx: Context, key: String) {
        // CB for custom locale setting changes
        if ("cb_custom_locale" == key) {
            showRestartDialog(ctx)
        }
    }

    /**
     * Bind the preference for the default coordinate format.
     */
    fun bindPreferences(formatPref: Preference?, refPref: Preference?, cb: PreferenceHost) {
        // Both references are stored even when one is null, but listeners and the host are only
        // set up when both exist.
        this.coordFormatPref = formatPref
        this.coordRefPref = refPref
        if (formatPref == null || refPref == null) return

        formatPref.onPreferenceChangeListener = this
        refPref.onPreferenceChangeListener = this
        this.callback = cb

        val sp = cb.getSharedPreferences2()
        // With no stored reference the format preference keeps its current state.
        val coordRefSetting = sp?.getString(refPref.key, null)
        if (coordRefSetting != null) {
            val epsgCode = MapFileStorage.epsgStringToCode(coordRefSetting)
            val isLatLon = Proj4Transformer.getInstance().isLongLat(epsgCode)
            if (!isLatLon) {
                formatPref.isEnabled = false
                formatPref.summary = appContext.getString(R.string.unavailable)
            }
        }
    }

    /**
     * Remove a certain 'preference' from the given PreferenceFragmentCompat.
     */
    fun removePreferenceFrom(preferenceFragment: PreferenceFragmentCompat, rootPreference: String, keyToRemove: String) {
        // Returns quietly when either key is missing; the root must be a PreferenceGroup, or the
        // cast fails.
        val pref = preferenceFragment.findPreference<Preference>(keyToRemove) ?: return
        val pg = preferenceFragment.findPreference<Preference>(rootPreference) as PreferenceGroup? ?: return
        pg.removePreference(pref)
    }

    /**
     * Shows a message dialog naming the new value and the conflicting value of the other preference.
     */
    fun showSwitchFormatDialog(
        pfrg: PreferenceFragmentCompat,
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        // Both indexes are checked against the entry arrays, so an unknown value or an unbound
        // host makes this return without a dialog.
        val idx = listPreference.findIndexOfValue(newValue)
        val entries = listPreference.entries
        val otherPreference = callback?.findPreference2(otherPrefKey) as ListPreference?
        val otherEntries = otherPreference?.entries

        val otherIdx = otherPreference?.findIndexOfValue(otherVal) ?: -1
        if (entries == null || idx < 0 || idx >= entries.size || otherEntries == null || otherIdx < 0 || otherIdx >= otherEntries.size) {
            return
        }
        // The message names the display entries, not the stored values.
        val msg = pfrg.getString(R.string.switchFormatMessage, entries[idx], otherEntries[otherIdx])
        val df = ConfirmDialog().apply {
            arguments = Bundle().also { b: Bundle ->
                b.putString("msg", msg)
                b.putBoolean("bt.pos.visible", false)
            }
        }
        df.show(pfrg.parentFragmentManager, "dlg")
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Inverted so that a handled change is not stored by the preference itself.
        return !handleCoordPreferenceChange(preference, newValue)
    }
}
