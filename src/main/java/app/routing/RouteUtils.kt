package app.routing

import app.util.ErrorLog
import com.miberen.mapapp.Messages
import geo.RouteInstruction

object RouteUtils {

    /**
     * Route profiles offered by the BRouter provider.
     */
    val profiles: List<RouteProfileEntry> = run {
        val foot = RouteProfileEntry(RouteProfileEntry.RouteProfile.FootWalking, "foot", Messages.getString("foot")).apply {
            sortOrder = AppRes.DrawableRes.footBrouter
            routeKey = "shortest"
        }

        val hiking = RouteProfileEntry(RouteProfileEntry.RouteProfile.FootHiking, "foot", Messages.getString("hike")).apply {
            sortOrder = AppRes.DrawableRes.hiking
            routeKey = "hiking-mountain"
        }

        val bicycle = RouteProfileEntry(RouteProfileEntry.RouteProfile.CyclingRegular, "bicycle", Messages.getString("bicycle")).apply {
            sortOrder = AppRes.DrawableRes.bicycle
            routeKey = "fastbike-verylowtraffic"
        }

        val mtb = RouteProfileEntry(RouteProfileEntry.RouteProfile.CyclingMountain, "bicycle", Messages.getString("mtb")).apply {
            sortOrder = AppRes.DrawableRes.mtbBrouter
            routeKey = "trekking"
        }

        val motorcar = RouteProfileEntry(RouteProfileEntry.RouteProfile.DrivingCar, "motorcar", Messages.getString("car")).apply {
            sortOrder = AppRes.DrawableRes.carBrouter
            routeKey = "car-eco"
        }

        listOf(foot, hiking, bicycle, mtb, motorcar)
    }


    /**
     * Apply the turn info to the [RouteInstruction].
     * @param instr The [RouteInstruction]
     * @param turn The turn info received.
     *
     * Routing turn keys:
     *
     * - Continue: *C*
     * - Keep left: *KL*
     * - Keep right: *KR*
     * - Turn left: *TL*
     * - Turn right: *TR*
     * - Turn sharp left: *TSHL*
     * - Turn sharp right: *TSHR*
     * - Turn slight left: *TSLL*
     * - Turn slight right: *TSLR*
     * - Turn u-turn: *TU*
     * - Turn u-turn right: *TRU*
     * - Off route: *OFFR*
     * - Roundabout: *RNDB* && exit to take
     */
    fun applyTurn(instr: RouteInstruction, turn: String) {
        val turnSign = parseTurnType(turn)
        instr.sign = turnSign

        when (turnSign) {
            RouteInstruction.TurnSign.UseRoundabout -> {
                if (turn.length > 4) {
                    try {
                        instr.exitNumber = turn.substring(4).toInt()
                        instr.turnAngleDeg = 90.0 * instr.exitNumber
                        ErrorLog.logWithTag("Roundabout: exit ${instr.exitNumber}, ${instr.turnAngleDeg}")
                    } catch (e: Exception) {
                        ErrorLog.logExceptionWithTag(e)
                    }
                }
            }
            else -> {}
        }
    }

    fun parseTurnType(turn: String): RouteInstruction.TurnSign {
        return when (turn) {
            "C" -> RouteInstruction.TurnSign.Continue
            "KL" -> RouteInstruction.TurnSign.KeepLeft
            "KR" -> RouteInstruction.TurnSign.KeepRight
            "TL" -> RouteInstruction.TurnSign.TurnLeft
            "TR" -> RouteInstruction.TurnSign.TurnRight
            "TSHL" -> RouteInstruction.TurnSign.TurnSharpLeft
            "TSHR" -> RouteInstruction.TurnSign.TurnSharpRight
            "TSLL" -> RouteInstruction.TurnSign.TurnSlightLeft
            "TSLR" -> RouteInstruction.TurnSign.TurnSlightRight
            "TU" -> RouteInstruction.TurnSign.UTurn
            "TRU" -> RouteInstruction.TurnSign.UTurnRight
            "OFFR" -> RouteInstruction.TurnSign.OffRoute
            else -> when {
                turn.startsWith("RNDB") -> RouteInstruction.TurnSign.UseRoundabout
                else -> RouteInstruction.TurnSign.Undefined
            }
        }
    }
}
