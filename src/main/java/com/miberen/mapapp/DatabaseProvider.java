package com.miberen.mapapp;

import android.database.sqlite.SQLiteDatabase;

/**
 * Just a common interface for providing a db.
 */
public interface DatabaseProvider {

    /**
     * Provides a database as an instance of <code>SQLiteDatabase</code>.
     *
     * @return An instance of type <code>SQLiteDatabase</code>
     */
    SQLiteDatabase getDatabase();
}
