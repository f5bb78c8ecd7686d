/*
 * Coordinate settings screen. It inflates its XML and fills list summaries. When more than one
 * coordinate entry value exists, it hands the format and reference preferences to a
 * CoordPreferenceListener, which calls back through the PreferenceHost methods. Otherwise it drops
 * the reference preference. Changes to the two unit keys are parsed and written into
 * UnitFormatter's shared fields.
 */
package settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.util.LogUtil
import app.util.UnitFormatter
import com.miberen.mapapp.ArrayRes
import com.miberen.mapapp.CoordPreferenceListener
import com.miberen.mapapp.XmlRes

/**
 * Configure the coordinate formats; unit changes are passed on to [UnitFormatter].
 */
class CoordinatePrefsFragment : BaseSummaryPrefsFragment(), CoordPreferenceListener.PreferenceHost {

    /**
     * Assigned in onCreatePreferences. A callback arriving before that throws on lateinit access.
     */
    private lateinit var prefUtils: CoordPreferenceListener

    override fun applyPreferenceValue(
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        // Host callback from the bound listener. It hands the proposed value, plus the other
        // preference's key and value, back to the listener with this fragment as host.
        prefUtils.showSwitchFormatDialog(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.prefs_coordinates)

        updateSummaries(preferenceScreen)

        val ctx = requireContext()

        prefUtils = CoordPreferenceListener(ctx)
        val entryValRes = resources.getIntArray(ArrayRes.coord_entry_values)
        // Binding happens only if both lookups succeed. With one entry value or none,
        // pref_def_coord_ref is removed from its category instead.
        if (entryValRes.size > 1) {

            findPreference<Preference?>("pref_def_coord_format")?.let { ff ->
                findPreference<Preference?>("pref_def_coord_ref")?.let { fi ->
                    prefUtils.bindPreferences(ff, fi, this)
                }
            }
        } else {
            preferenceManager.findPreference<PreferenceCategory?>("pref_cat_format_coordinates")?.let { catFormatCoords ->
                preferenceManager.findPreference<ListPreference?>("pref_def_coord_ref")?.let { pref ->
                    catFormatCoords.removePreference(pref)
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Super runs first, so the changed list summary is refreshed before the unit value is
        // applied.
        super.onSharedPreferenceChanged(sharedPreferences, key)

        sharedPreferences?.also { p ->
            key?.also { k ->

                if (k == "cb_units_list") {
                    p.getString("cb_units_list", null)?.also {
                        try {
                            // Values are stored as strings. A non-numeric value is logged and the
                            // previous speed unit stays in effect.
                            val units = it.toInt()
                            UnitFormatter.speedUnitType = units
                        } catch (e: NumberFormatException) {
                            LogUtil.logExceptionWithTag(e)
                        }
                    }
                } else if (k == "cb_units_compass_list") {
                    try {
                        val parsedVal = p.getString("cb_units_compass_list", null)
                        // A missing value leaves the compass unit unchanged, and a non-numeric one
                        // is only logged.
                        if (null != parsedVal) {
                            val compassUnit = Integer.parseInt(parsedVal)
                            UnitFormatter.compassUnit = compassUnit
                        }
                    } catch (e: NumberFormatException) {
                        LogUtil.logExceptionWithTag(e)
                    }
                }
            }
        }
    }

    /**
     * Lets CoordPreferenceListener look up preferences on this screen.
     */
    override fun findPreference2(key: CharSequence): Preference? {
        return findPreference(key)
    }

    override fun getSharedPreferences2(): SharedPreferences? {
        return preferenceScreen.sharedPreferences
    }

}
