package com.miberen.mapapp.prefs

import settings.NavigationPrefsFragment

/** The navigation settings, opened from the route setup's menu. */
class NavigationPreferenceActivity : PreferenceActivityBase(NavigationPrefsFragment())
