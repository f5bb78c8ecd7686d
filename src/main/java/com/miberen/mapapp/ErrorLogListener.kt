/*
 * Forwards each reported error message to ErrorLog; the error code is ignored.
 */
package com.miberen.mapapp

import app.util.ErrorLog

/**
 * Logs reported error messages.
 */
class ErrorLogListener : ErrorListener {

    override fun onError(errorCode: ErrorListener.ErrorCode, message: String?) {
        ErrorLog.logMessage(message)
    }
}
