/*
 * Orders stop locations by ascending distance, so sorting puts the nearest first.
 */
package com.miberen.mapapp

class EntryComparator : Comparator<TrackingService.StopLocation> {
    override fun compare(lhs: TrackingService.StopLocation, rhs: TrackingService.StopLocation): Int {
        return compareValues(lhs.distance, rhs.distance)
    }
}
