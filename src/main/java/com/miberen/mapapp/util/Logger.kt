package com.miberen.mapapp.util

import app.util.ErrorLog

/**
 * Log helper of the map view code; writes through [ErrorLog].
 */
object Logger {

    @JvmStatic
    fun info(message: String?) {
        ErrorLog.info(message)
    }

    @JvmStatic
    fun error(message: String?) {
        ErrorLog.error(message)
    }

    @JvmStatic
    fun logException(t: Throwable) {
        ErrorLog.logException(t)
    }
}
