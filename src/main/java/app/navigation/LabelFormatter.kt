package app.navigation

import android.content.Context
import app.util.DistanceFormatter
import app.util.UnitFormatter

/**
 * Keeps the next instruction of a navigated route and builds its texts for a distance to go:
 * "in 200 m: turn left (Main Street)" to show, and a plainer sentence to speak.
 */
class LabelFormatter(private val distanceValue: DistanceFormatter) {

    private var next: NextInstructionInfo? = null

    fun setNextInstruction(info: NextInstructionInfo?) {
        next = info
    }

    fun nextInstruction(): NextInstructionInfo? = next

    private fun instructionText(ctx: Context): String? {
        val instr = next?.getInstruction() ?: return null
        val text = instr.text
        if (!text.isNullOrBlank()) return text
        val sign = instr.sign.getLabel(ctx)
        val road = instr.roadName
        return if (road.isNullOrBlank()) sign else "$sign ($road)"
    }

    /** The text to show for the next instruction [distance] meters ahead, or null without one. */
    fun label(ctx: Context, distance: Double): String? {
        val text = instructionText(ctx) ?: return null
        val dist = UnitFormatter.formatDistanceDefault(distance.coerceAtLeast(0.0), distanceValue).format(ctx)
        return "$dist: $text"
    }

    /** The sentence to speak for the next instruction [distance] meters ahead, or null without one. */
    fun spokenText(ctx: Context, distance: Double): String? {
        val text = instructionText(ctx) ?: return null
        val dist = UnitFormatter.formatDistanceDefault(distance.coerceAtLeast(0.0), distanceValue).format(ctx)
        return "$dist, $text"
    }
}
