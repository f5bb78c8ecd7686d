/*
 * Exposes logging entry points whose bodies are empty, so messages, warnings and exceptions passed
 * to them are dropped, while logException just forwards to logExceptionWithTag with the default
 * tag. A nullable log file reference is also kept: deleteLogFile removes that file from disk and
 * clears the reference, and getLogFile returns it.
 */
package app.util

import android.content.Context
import java.io.File
import java.text.DateFormat

/**
 * Simple log util. The logging calls do nothing in this build.
 */
object LogUtil {

    private var logFile: File? = null

    private val dateFormat: DateFormat by lazy { createDateFormat() }

    private fun createDateFormat(): DateFormat {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)
    }

    fun initialize(ctx: Context) {
    }

    @JvmStatic
    fun logMessage(message: String?) {
    }

    fun logWarning(warnMsg: String) {
    }

    fun logWithTag(message: String?, logTag: String = "com.miberen.mapapp") {
    }

    @JvmStatic
    fun logException(t: Throwable) {
        logExceptionWithTag(t)
    }

    @JvmStatic
    fun logExceptionWithTag(t: Throwable, logTag: String = "com.miberen.mapapp") {
    }

    /**
     * Deletes the log file
     */
    fun deleteLogFile() {
        // The file is deleted and the reference cleared only when it is set and exists, so a set
        // but missing file stays referenced.
        if (logFile?.exists() == true) {
            logFile?.delete()
            logFile = null
        }
    }

    fun getLogFile(): File? {
        return logFile
    }
}
