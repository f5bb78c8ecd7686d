/*
 * Converts a ground distance in meters into the chosen unit, then picks a round step that fits a
 * given limit and formats it with that unit. update does the conversion and may switch Miles to
 * Foot for short distances. scaleLength and format read the stored distance and unit, so update
 * must run before them, which init does once at construction.
 */
package app.overlay

import android.content.Context
import app.util.DistanceFormatter
import app.util.UnitFormatter
import java.text.DecimalFormat

/**
 * Scale bar.
 *
 * @param distance The ground distance in meters.
 * @param type The unit to show the distance in.
 */
class ScaleBar(distance: Double, type: DistanceUnit) {

    enum class DistanceUnit {Meters, Foot, Miles }

    private var unit: DistanceUnit = type

    var distance: Double = distance
        private set

    private val formatter = DistanceFormatter()
    private val decimalFormat = DecimalFormat("##0.##")

    private val scaleSteps = intArrayOf(
        1,
        2,
        5,
        10,
        20,
        25,
        30,
        50,
        60,
        75,
        80,
        100,
        250,
        500,
        750,
        1000,
        2000,
        2500,
        5000,
        7500,
        10000,
        20000,
        50000,
        100000,
        200000,
        500000,
        1000000,
        2000000,
        5000000,
        10000000,
        100000000
    )

    /**
     * Returns ready to draw scale number for the given max value.
     */
    fun scaleLength(i: Int): Int {
        // Returns the step before the first one whose ratio to distance exceeds i. For example,
        // with distance 2 and i 100, 250 / 2 = 125 > 100, so it returns 100. It gives 1 when step
        // 2 already exceeds i, and -1 when even the last step fits.
        for (j in 1 until scaleSteps.size) {
            if (scaleSteps[j].toDouble() / distance > i) {
                return scaleSteps[j - 1]
            }
        }
        return -1
    }

    fun format(ctx: Context, i: Int): String {
        return when (unit) {
            DistanceUnit.Meters -> UnitFormatter.formatDistanceWith(i.toDouble(), true, formatter).format(ctx)
            DistanceUnit.Foot -> formatter.setUnitValue(DistanceFormatter.ShareOption.FOOT, decimalFormat.format(i)).format(ctx)
            DistanceUnit.Miles -> formatter.setUnitValue(DistanceFormatter.ShareOption.MILE, decimalFormat.format(i)).format(ctx)
        }
    }

    init {
        update(distance, type)
    }

    fun update(distance: Double, unit: DistanceUnit): ScaleBar {
        when (unit) {
            DistanceUnit.Meters -> {
                this.distance = distance
                this.unit = DistanceUnit.Meters
            }
            DistanceUnit.Foot -> {
                this.distance = distance / 0.3048
                this.unit = DistanceUnit.Foot
            }
            DistanceUnit.Miles -> {
                // Below 12 meters the value is shown in feet instead: 10 becomes about 32.8 Foot,
                // while 100 becomes about 0.062 Miles.
                if (distance < 12) {
                    this.distance = distance / 0.3048
                    this.unit = DistanceUnit.Foot
                } else {
                    this.distance = distance / 1609.344
                    this.unit = DistanceUnit.Miles
                }
            }
        }
        return this
    }

    companion object {

    }
}
