package com.miberen.mapapp

/**
 * The app's storage locations (root storage dir, tile cache, layer databases): the same as
 * [AppUtils], which holds them.
 */
typealias MapFileStorage = AppUtils
