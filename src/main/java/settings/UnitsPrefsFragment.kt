/*
 * Units settings screen: it inflates the units preference XML, then shows each list's chosen
 * entry.
 */
package settings

import android.os.Bundle
import com.miberen.mapapp.XmlRes

class UnitsPrefsFragment : BaseSummaryPrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.prefs_units)
        updateSummaries(preferenceScreen)
    }
}
