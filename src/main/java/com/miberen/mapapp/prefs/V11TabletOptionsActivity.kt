/*
 * Shows the tablet options preferences from an XML resource.
 */
package com.miberen.mapapp.prefs

import com.miberen.mapapp.XmlRes

class V11TabletOptionsActivity : PreferenceActivityBase(XmlRes.tabletOptionsPreferences)
