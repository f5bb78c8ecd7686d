package app.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.DateFormat
import java.util.Date

/**
 * Application log: writes to android.util.Log and, once [initialize]d, appends to a small log file
 * (`error_log.txt`) in the app's files dir. The file is started afresh when it grows beyond [MAX_LOG_SIZE].
 */
object ErrorLog {

    const val TAG = "com.miberen.mapapp"

    private const val LOG_FILE_NAME = "error_log.txt"
    private const val MAX_LOG_SIZE = 256 * 1024L

    private var logFile: File? = null

    private val dateFormat: DateFormat by lazy {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)
    }

    @JvmStatic
    fun initialize(ctx: Context) {
        val dir = ctx.applicationContext?.filesDir ?: ctx.filesDir ?: return
        logFile = File(dir, LOG_FILE_NAME)
    }

    /** The log file, null before [initialize]. */
    @JvmStatic
    fun getLogFile(): File? = logFile

    @JvmStatic
    fun deleteLogFile() {
        logFile?.let { if (it.exists()) it.delete() }
    }

    @JvmStatic
    @JvmOverloads
    fun logWithTag(message: String?, logTag: String = TAG) {
        Log.i(logTag, message ?: "null")
        writeToFile("I", logTag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun logExceptionWithTag(t: Throwable, logTag: String = TAG) {
        Log.e(logTag, t.toString(), t)
        writeToFile("E", logTag, stackTraceOf(t))
    }

    @JvmStatic
    fun logException(t: Throwable) {
        logExceptionWithTag(t)
    }

    @JvmStatic
    fun logMessage(message: String?) {
        logWithTag(message)
    }

    @JvmStatic
    fun logWarning(message: String?) {
        Log.w(TAG, message ?: "null")
        writeToFile("W", TAG, message)
    }

    @JvmStatic
    fun logInfo(message: String?) {
        logWithTag(message)
    }

    @JvmStatic
    fun logDebug(message: String?) {
        Log.d(TAG, message ?: "null")
    }

    @JvmStatic
    fun logError(t: Throwable) {
        logExceptionWithTag(t)
    }

    @JvmStatic
    @JvmOverloads
    fun log(message: String?, t: Throwable? = null) {
        if (t == null) logWithTag(message) else {
            Log.e(TAG, message ?: "null", t)
            writeToFile("E", TAG, message + "\n" + stackTraceOf(t))
        }
    }

    @JvmStatic
    fun log(t: Throwable) {
        logExceptionWithTag(t)
    }

    @JvmStatic
    fun e(t: Throwable) {
        logExceptionWithTag(t)
    }

    @JvmStatic
    fun error(t: Throwable) {
        logExceptionWithTag(t)
    }

    @JvmStatic
    fun error(message: String?) {
        Log.e(TAG, message ?: "null")
        writeToFile("E", TAG, message)
    }

    @JvmStatic
    fun i(message: String?) {
        logWithTag(message)
    }

    @JvmStatic
    fun info(message: String?) {
        logWithTag(message)
    }

    @JvmStatic
    fun d(message: String?) {
        logDebug(message)
    }

    @JvmStatic
    fun debug(message: String?) {
        logDebug(message)
    }

    /** Prints the stack trace to stderr and writes it to the log under the default tag. */
    @JvmStatic
    fun printAndWriteLogToDefaultTag(t: Throwable) {
        t.printStackTrace()
        logExceptionWithTag(t)
    }

    /** Lifecycle trace of a component that is no activity (services, fragments, tasks). */
    @JvmStatic
    fun logLifecycleForNonActivity(message: String?) {
        logDebug(message)
    }

    private fun stackTraceOf(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    @Synchronized
    private fun writeToFile(level: String, tag: String, message: String?) {
        val f = logFile ?: return
        try {
            if (f.exists() && f.length() > MAX_LOG_SIZE) f.delete()
            FileWriter(f, true).use {
                it.append(dateFormat.format(Date())).append(' ').append(level).append('/')
                    .append(tag).append(": ").append(message ?: "null").append('\n')
            }
        } catch (e: Exception) {
            Log.w(TAG, "log file not writable: $e")
        }
    }
}
