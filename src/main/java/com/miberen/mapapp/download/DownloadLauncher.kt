/*
 * Checks storage conditions and, when they pass, hands a request to ADownloadService as a
 * parcelled "request" extra; a LaunchResult is returned either way. Instances come through the
 * companion object, which is built from the private constructor. Constructing one opens the
 * writable downloads database, creating or upgrading it if needed.
 */
package com.miberen.mapapp.download

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.LazyValue
import res.CommonStrings
import app.util.ErrorLog
import app.util.FeatureChecker

/**
 * Starts downloads through [ADownloadService] and opens the downloads database.
 */
@Suppress("MemberVisibilityCanBePrivate")
class DownloadLauncher private constructor(context: Context) {

    private val database = DownloadDbHelper(context).writableDatabase

    private val columns = arrayOf("_id", "url", "dest_uri", "title", "type", "contentTypeId", "status", "time", "options", "extras_json")

    /**
     * Checks run in this order, and the first one that fails returns with its message. Storage
     * must be available, not restricted, and have space.
     */
    private fun checkPreconditions(context: Context, request: DownloadRequest): LaunchResult {
        if (!FeatureChecker.isAvailable(context)) {
            return LaunchResult(false, context.getString(CommonStrings.no_sd_storage_available))
        }
        if (FeatureChecker.isRestricted(context)) {
            return LaunchResult(false, context.getString(CommonStrings.no_write_permission))
        }
        if (!FeatureChecker.hasSpace(context)) {
            return LaunchResult(false, context.getString(CommonStrings.no_write_permission))
        }
        return LaunchResult(true)
    }

    fun enqueueDownload(ctx: Context, request: DownloadRequest): LaunchResult {

        val result = checkPreconditions(ctx, request)
        // The service is started only when every check passed. The service may still ignore the
        // request, for example when its url is already downloading.
        if (result.success) {
            val intent = Intent(ctx, ADownloadService::class.java).apply {
                putExtra("request", request)
            }
            ctx.startService(intent)
        }

        return result
    }


    /**
     * message stays null on success.
     */
    class LaunchResult(val success: Boolean, val message: String? = null)

    /**
     * Schema version 4. The table's columns are the same as in the columns array, in a different
     * order.
     */
    @Suppress("SameParameterValue")
    private class DownloadDbHelper(context: Context) :
        SQLiteOpenHelper(context, "downloads.db", null, 4) {

        override fun onCreate(db: SQLiteDatabase) {
            val sql = StringBuilder()
            sql.append("CREATE TABLE IF NOT EXISTS downloads (")
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
            sql.append("url TEXT NOT NULL,")
            sql.append("dest_uri TEXT NOT NULL,")
            sql.append("contentTypeId TEXT NOT NULL,")
            sql.append("title TEXT NOT NULL,")
            sql.append("type INTEGER DEFAULT 0,")
            sql.append("status INTEGER DEFAULT 0,")
            sql.append("time LONG,")
            sql.append("options INTEGER,")
            sql.append("extras_json TEXT DEFAULT NULL")
            sql.append(")")
            db.execSQL(sql.toString())
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any database older than version 4 is replaced by a fresh, empty table, so stored
            // rows are lost. If dropping or creating fails, the error is logged and endTransaction
            // rolls back, because setTransactionSuccessful was never reached.
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL(
                        "DROP TABLE IF EXISTS downloads;"
                    )
                    onCreate(db)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    ErrorLog.logExceptionWithTag(e)
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    companion object : LazyValue<DownloadLauncher, Context>(::DownloadLauncher)
}
