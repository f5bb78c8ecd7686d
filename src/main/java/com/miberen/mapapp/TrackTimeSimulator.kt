/*
 * Fills a TrackOptions with a time window derived from distance, speed and an optional rest
 * factor.
 */
package com.miberen.mapapp

import java.util.Calendar

class TrackTimeSimulator(var baseTime: Long = System.currentTimeMillis()) {
    /**
     * The value -1 means no offset has been computed yet, so adjustedTime also returns -1.
     */
    private var offsetMillis = -1L
    private val calendar = Calendar.getInstance()

    private val adjustedTime: Long
        get() = if (offsetMillis == -1L) -1L else addMillisToNow(offsetMillis)

    fun addMillisToNow(l: Long): Long {
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.timeInMillis += l

        return calendar.timeInMillis
    }

    fun computeTrackPoint(distance: Double, speed: Double, restFactor: Double, options: TrackOptions?): TrackOptions {
        val tOpts = options ?: TrackOptions()

        // Distance 1000 at speed 2 gives 500000 ms; a restFactor of 10 adds 600 / 10 * 3600000 =
        // 216000000 ms. Speed zero makes the quotient infinite, which toLong turns into
        // Long.MAX_VALUE.
        offsetMillis = (1000.0 * (distance / speed)).toLong()
        if (restFactor > 0.0) {
            val extra = (600.0 / restFactor * 60 * 60 * 1000).toLong()
            offsetMillis += extra
        }

        // minTime is an absolute time, now plus the offset, while maxTime holds the offset alone.
        tOpts.minTime = adjustedTime
        tOpts.maxTime = offsetMillis
        tOpts.accuracy = TrackOptions.AccuracyMode.NORMAL
        tOpts.sortMode = TrackOptions.SortMode.SpeedAvg

        return tOpts
    }
}
