/*
 * Base for settings screens that show each ListPreference's chosen entry as its summary.
 * Subclasses call updateSummaries once after inflating their XML. The listener registered in
 * onResume then refreshes one preference whenever its stored value changes, and onPause removes it
 * again, so changes made while paused do not reach this fragment.
 */
package settings

import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.util.LogUtil
import res.CommonStrings

/**
 * Show the selected entry as summary for `ListPreference`s.
 *
 * In addition, register a `SharedPreferences.OnSharedPreferenceChangeListener` to
 * keep the summaries up to date when a value changes.
 */
abstract class BaseSummaryPrefsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only ListPreference gets a summary, and other types are left untouched. The entry is the
     * label matching the stored value, so it is null when no entry matches.
     */
    private fun updateSummary(pref: Preference?) {
        if (pref is ListPreference) {
            pref.summary = pref.entry
        }
    }

    /**
     * Walks depth first, recursing into nested groups so ListPreferences inside categories or
     * sub-screens at any depth are covered.
     */
    protected fun updateSummaries(pg: PreferenceGroup) {
        val prefCount = pg.preferenceCount
        var i = 0
        while (i < prefCount) {
            val pref = pg.getPreference(i)
            if (pref is PreferenceGroup) {
                updateSummaries(pref)
            } else {
                updateSummary(pref)
            }
            i++
        }
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Only the changed key's preference is refreshed. A null key, or a key not found on this
     * screen, does nothing. Any exception is logged and its message, or a generic error text, is
     * shown in a long toast.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            key?.let {
                findPreference<Preference?>(it)?.let { pref ->
                    updateSummary(pref)
                }
            }
        } catch (e: Exception) {
            LogUtil.logExceptionWithTag(e)
            Toast.makeText(activity, e.message ?: getString(CommonStrings.error_occurred), Toast.LENGTH_LONG).show()
        }

    }
}
