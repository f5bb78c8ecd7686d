/*
 * Hosts a UnitsPrefsFragment in the shared preference activity base.
 */
package com.miberen.mapapp.prefs

import settings.UnitsPrefsFragment

class V11ShareWaypointsPreferenceActivity : PreferenceActivityBase(UnitsPrefsFragment())
