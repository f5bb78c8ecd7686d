package com.miberen.mapapp

/**
 * Columns of the "cities" table of the bundled cities database.
 */
object CityColumns {
    val columns = arrayOf("label", "lat", "lon")
}
