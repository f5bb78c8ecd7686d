package com.miberen.mapapp

/** A layer the user adds from a map file (MBTiles, archives, ...): a [StoreProvider]. */
typealias UserAddedLayer = StoreProvider
