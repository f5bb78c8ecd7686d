package app.bulkdownload

import android.content.Context
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class SearchManager internal constructor(context: Context) {

    /**
     * Thread factory creating non-daemon threads with the minimum priority.
     */
    class LowPriorityThreadFactory internal constructor() : ThreadFactory {
        private var securityManager: SecurityManager? = System.getSecurityManager()

        private val threadCounter = AtomicInteger(1)

        private val group: ThreadGroup = if (securityManager != null) securityManager!!.threadGroup
                else Thread.currentThread().threadGroup

        override fun newThread(r: Runnable): Thread {
            return Thread(group, r, "" + threadCounter.getAndIncrement(), 0).apply {
                if (isDaemon) {
                    isDaemon = false
                }
                priority = Thread.MIN_PRIORITY
            }
        }

    }

}
