/*
 * Read-only provider over the bulkdownloads table of BulkDownloadStore's database. Queries pass
 * projection, selection and sort order straight to SQLiteQueryBuilder, and the cursor is
 * registered for change notifications on the request Uri. Insert and getType return null and
 * update and delete return 0, so no writes happen here.
 */
package com.miberen.mapapp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import app.bulkdownload.BulkDownloadStore

/**
 * Content-Provider to query the bulk download database.
 */
class BulkDownloadContentProvider : ContentProvider() {

    /**
     * Fetches the store for the provider's context on each call; context is set once the provider
     * is attached.
     */
    private fun getDatabase(): SQLiteDatabase {
        return BulkDownloadStore.getOrCreate(context!!).database
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val qb = SQLiteQueryBuilder()
        qb.tables = "bulkdownloads"
        val result = qb.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder)
        result.setNotificationUri(context!!.contentResolver, uri)
        return result
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
