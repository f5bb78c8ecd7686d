/*
 * Pairs a route point with the instruction attached to it, as found when scanning ahead along a
 * route. Equality and hash code use both values, so two infos match when their point coordinates
 * and their instructions are equal.
 */
package app.navigation

import geo.RouteInstruction

class NextInstructionInfo(private val routePoint: RoutePoint, private val instruction: RouteInstruction) {

    fun getInstruction() = instruction

    fun getRoutePoint() = routePoint

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NextInstructionInfo) return false

        if (routePoint != other.routePoint) return false
        if (instruction != other.instruction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = routePoint.hashCode()
        result = 31 * result + instruction.hashCode()
        return result
    }

    override fun toString(): String {
        return "NextRouteInstructionInfo(routePoint=$routePoint, instruction=$instruction)"
    }
}
