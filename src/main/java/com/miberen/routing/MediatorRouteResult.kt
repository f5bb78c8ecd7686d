package com.miberen.routing

/**
 * Response of the routing mediator (parsed with Gson): whether it succeeded and the routes found.
 */
class MediatorRouteResult(
    val success: Boolean = false,
    val routes: List<MediatorRoute> = emptyList()
)
