package com.miberen.mapapp

import app.util.closeIfOpen

/**
 * Base class to hold a kotlin LazyValue holding a ([android.database.sqlite.SQLiteDatabase]) instance.
 *
 * Derived classes need to pass a lambda that provides a custom [DatabaseProvider].
 */
abstract class DatabaseHolder<T : DatabaseProvider, A>(creator: (A) -> T) : LazyValue<T, A>(creator) {

    /**
     * Helper method to close the database.
     */
    fun getDatabase(param: A): T = getOrCreate(param)

    /** The database of the created instance, or null if none was created yet. */
    fun getDatabase(): android.database.sqlite.SQLiteDatabase? = getValue()?.getDatabase()

    fun closeDatabase() {
        synchronized(this) {
            getValue()?.getDatabase()?.closeIfOpen()
            reset()
        }
    }
}
