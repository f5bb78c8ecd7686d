/*
 * Routes addSuppressed to the platform Throwable.addSuppressed when the Android SDK level, read by
 * reflection, is 19 or higher or cannot be determined; otherwise it defers to the base handler.
 */
package app.compat

import app.platform.ThrowableHandlerBase

/**
 * Uses [Throwable.addSuppressed] when the Android SDK level is unknown or at least 19.
 *
 */
abstract class SuppressAwareHandler : ThrowableHandlerBase() {

  private fun isAtLeastSdk(level: Int): Boolean {
    val sdkInt = AndroidVersion.sdkInt
    return sdkInt == null || sdkInt >= level
  }

  override fun addSuppressed(cause: Throwable, exception: Throwable) {
    if (isAtLeastSdk(19)) {
      cause.addSuppressed(exception)
    } else {
      super.addSuppressed(cause, exception)
    }
  }

  private object AndroidVersion {
    val sdkInt: Int? =
      try {
        val buildKlass = Class.forName("android.os.Build\$VERSION")
        val sdkIntField = buildKlass.getField("SDK_INT")
        val v = sdkIntField.get(null)
        when (v) {
          is Int -> v
          else -> null
        }
      } catch (error: Throwable) {
        null
      }?.let {
        // Non-positive values count as unknown, so they also select Throwable.addSuppressed.
        if (it > 0) it else null
      }
  }

}
