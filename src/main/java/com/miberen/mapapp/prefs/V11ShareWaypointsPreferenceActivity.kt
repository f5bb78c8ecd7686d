/*
 * Hosts the units and coordinate formats (CoordinatePrefsFragment, which passes unit changes to UnitFormatter) in the shared preference activity base.
 */
package com.miberen.mapapp.prefs

import settings.CoordinatePrefsFragment

class V11ShareWaypointsPreferenceActivity : PreferenceActivityBase(CoordinatePrefsFragment())
