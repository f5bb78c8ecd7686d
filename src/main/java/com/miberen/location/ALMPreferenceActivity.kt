package com.miberen.location

import com.miberen.mapapp.prefs.PreferenceActivityBase
import locationprovider.LocationPreferences

/**
 * Preferences Activity for the ALM Location stuff.
 *
 */
class ALMPreferenceActivity : PreferenceActivityBase(LocationPreferences())
