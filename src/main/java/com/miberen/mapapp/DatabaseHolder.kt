package com.miberen.mapapp

import util.closeIfOpen

/**
 * Base class to hold a kotlin LazyValue holding a ([android.database.sqlite.SQLiteDatabase]) instance.
 *
 * Derived classes need to pass a lambda that provides a custom [DatabaseProvider].
 */
abstract class DatabaseHolder<T : DatabaseProvider, A>(creator: (A) -> T) : LazyValue<T, A>(creator) {

    /**
     * Helper method to close the database.
     */
    fun closeDatabase() {
        synchronized(this) {
            getValue()?.getDatabase()?.closeIfOpen()
            reset()
        }
    }
}
