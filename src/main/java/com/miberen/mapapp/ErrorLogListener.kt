package com.miberen.mapapp

import app.util.ErrorLog as ErrorLogger

/**
 * Logs reported error messages.
 */
class ErrorLogListener : ErrorListener {

    override fun onError(errorCode: ErrorListener.ErrorCode, message: String?) {
        ErrorLogger.logMessage(message)
    }
}
