/*
 * Subclasses a bounded LinkedBlockingDeque so that every insert method it overrides, including
 * addLast, offerLast, putLast and the timed offers, inserts at the head. It also swaps the First
 * and Last meaning of the poll, take and remove variants, so pollFirst reads the tail and pollLast
 * the head. Capacity checks and blocking stay those of the parent.
 */
package com.miberen.mapapp

import java.util.ArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.function.Predicate

class LifoDeque(capacity: Int) : LinkedBlockingDeque<Any?>(capacity) {

    // BlockingQueue methods
    override fun add(e: Any?): Boolean = super.offerFirst(e)

    override fun addLast(e: Any?) {
        super.offerFirst(e)
    }

    override fun offer(e: Any?): Boolean = super.offerFirst(e)

    override fun offerLast(e: Any?): Boolean = super.offerFirst(e)

    override fun poll(): Any? = super.pollLast()

    override fun pollFirst(): Any? = super.pollLast()

    override fun pollLast(): Any? = super.pollFirst()

    override fun put(e: Any?) {
        super.putFirst(e)
    }

    override fun putLast(e: Any?) {
        super.putFirst(e)
    }

    override fun remove(): Any? = super.removeLast()

    override fun removeFirst(): Any? = super.removeLast()

    override fun removeIf(filter: Predicate<in Any?>): Boolean {
        var removedAny = false
        // Iterates a snapshot so removing elements does not disturb the loop. Each matching
        // snapshot entry removes one equal element through remove(Object).
        val l = ArrayList(this)
        for (el in l) {
            if (filter.test(el)) {
                remove(el)
                removedAny = true
            }
        }
        return removedAny
    }

    override fun removeLast(): Any? {
        return super.removeFirst()
    }

    override val size: Int
        get() = super.size

    override fun take(): Any? = super.takeFirst()

    override fun takeFirst(): Any? = super.takeLast()

    override fun takeLast(): Any? = super.takeFirst()

    /**
     * Waits up to the timeout for free capacity, then inserts at the head, returning false if none
     * appears.
     */
    override fun offer(e: Any?, timeout: Long, unit: TimeUnit): Boolean = super.offerFirst(e, timeout, unit)

    override fun offerLast(e: Any?, timeout: Long, unit: TimeUnit): Boolean = super.offerFirst(e, timeout, unit)
}
