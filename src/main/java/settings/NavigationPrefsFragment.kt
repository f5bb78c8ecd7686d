/*
 * Navigation settings screen: it inflates the navigation preference XML, then shows each list's
 * chosen entry.
 */
package settings

import android.os.Bundle
import com.miberen.mapapp.XmlRes

class NavigationPrefsFragment : BaseSummaryPrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.prefs_navigation)
        updateSummaries(preferenceScreen)
    }
}
