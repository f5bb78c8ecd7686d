package Q

import app.util.ErrorLog

/**
 * Reports errors of the providers to the app's error log.
 */
object ErrorReporter {

    fun report(t: Throwable) {
        ErrorLog.logException(t)
    }
}
