package geo

/**
 * What a turn instruction of a route tells: its text, the turn angle, the turn sign and, at
 * roundabouts, the exit number.
 */
interface InstructionInfo {
    var text: String?
    var turnAngleDeg: Double
    var sign: RouteInstruction.TurnSign
    var exitNumber: Int
}
