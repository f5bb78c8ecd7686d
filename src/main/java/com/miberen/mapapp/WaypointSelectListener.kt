package com.miberen.mapapp

import geo.Waypoint

/** Implemented by an activity that lets the user pick a waypoint from a list. */
interface WaypointSelectListener {
    fun onWaypointChosen(wp: Waypoint)
}
