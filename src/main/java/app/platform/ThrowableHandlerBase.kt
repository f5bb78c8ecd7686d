package app.platform

/**
 * Platform dependent handling of throwables. This base is for platforms without suppressed
 * exceptions: it drops them; subclasses add them where the platform can.
 */
abstract class ThrowableHandlerBase {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
    }
}
