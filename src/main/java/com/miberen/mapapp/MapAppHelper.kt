package com.miberen.mapapp

/** Creates the coordinate formatters of the app: [CoordFormatter]. */
typealias MapAppHelper = CoordFormatter
