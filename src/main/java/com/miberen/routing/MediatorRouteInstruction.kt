package com.miberen.routing

/**
 * A turn instruction of a [MediatorRoute]: the path index interval it covers, its turn sign code,
 * duration (ms), text, distance (m) and optionally the roundabout exit and the turn angle.
 */
class MediatorRouteInstruction(
    val interval: IntArray = IntArray(0),
    val type: Int = 0,
    val duration: Long = 0L,
    val text: String? = null,
    val distance: Double = 0.0,
    val exitNumber: Int? = null,
    val turnAngleDegrees: Double? = null
)
