package com.miberen.mapapp.prefs

import settings.MapPrefsFragment

/**
 * Map zoom settings.
 */
class V11MapZoomPreferenceActivity:
    PreferenceActivityBase(MapPrefsFragment())
