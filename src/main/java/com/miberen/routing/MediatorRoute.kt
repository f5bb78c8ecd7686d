package com.miberen.routing

/**
 * One route of a [MediatorRouteResult]: the routing provider, the encoded path (polyline), its
 * length (m), duration (ms), ascent and descent (m) and the turn instructions.
 */
class MediatorRoute(
    val provider: String? = null,
    val instructionsReference: String? = null,
    val distance: Double = 0.0,
    val time: Long = 0L,
    val pathEncoded: String? = null,
    val instructions: List<MediatorRouteInstruction>? = null,
    val ascent: Double = 0.0,
    val descent: Double = 0.0
)
