package app.util

/**
 * Receives the progress of a long file operation (e.g. [FileUtils.deleteDirectory]).
 */
interface ProgressCallback {

    fun onProgress(current: Int, total: Int)

    /** Asks the operation to stop; the operation checks [isCancelled] between steps. */
    fun cancel() {
    }

    fun isCancelled(): Boolean = false
}
