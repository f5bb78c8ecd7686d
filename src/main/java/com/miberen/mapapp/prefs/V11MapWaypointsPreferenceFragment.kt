/*
 * Shows the waypoint display settings from the preferences XML. The slider summary reads as a
 * scale factor, built from StyleDefaults.getWaypointScale. The hosting activity calls
 * updateSizeSummary after the size preference changes.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import com.miberen.mapapp.PrefsXml
import com.miberen.mapapp.StyleDefaults
import settings.BaseSummaryPrefsFragment
import java.text.DecimalFormat

/**
 * Waypoint display settings.
 */
class V11MapWaypointsPreferenceFragment: BaseSummaryPrefsFragment() {

    /**
     * The trailing x is a literal suffix, so a scale of 1.5 is shown as "1.5x". The pattern always
     * keeps one decimal place.
     */
    private val decimalFormat = DecimalFormat("#0.0x")

    fun updateSizeSummary() {
        // Returns if the fragment is not attached, since there is then no context to read
        // preferences from.
        val ctx = context ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val s = StyleDefaults.getWaypointScale(prefs)
        findPreference<SeekBarPreference>("wp.size_100")?.let {
            it.summary = decimalFormat.format(s)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefsXml.waypointPrefs)
        // Generic summaries are filled first. The size summary is set afterwards because it uses
        // its own scale format.
        updateSummaries(preferenceScreen)
        updateSizeSummary()
    }
}
