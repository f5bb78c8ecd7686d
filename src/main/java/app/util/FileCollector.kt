package app.util

/**
 * Visitor for file tree walks ([FileUtils.walkFiles], [FileUtils.collectFiles]).
 * The walk stops as soon as [isCancelled] answers true.
 */
interface FileCollector<T> {

    fun visit(aFile: T)

    fun isCancelled(): Boolean

    /** Collector that is never cancelled unless overridden; [visit] hands each entry to [scanFile]. */
    abstract class BaseFileCollector<T> : FileCollector<T> {

        override fun visit(aFile: T) {
            scanFile(aFile)
        }

        override fun isCancelled(): Boolean = false

        open fun scanFile(file: T) {
        }
    }
}
