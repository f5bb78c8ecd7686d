/*
 * Turns raw measurements (distances in meters, areas in square meters, speeds in m/s, bearings,
 * durations, byte counts and data rates) into formatted number text paired with a
 * DistanceFormatter.ShareOption unit. Each result is written into a DistanceFormatter that the
 * caller may pass in for reuse, or that is created when null. Two settings on this object steer
 * the output: speedUnitType picks metric, imperial or nautical for speed, elevation and default
 * distances, and compassUnit picks degrees or mils for angles. For distance and area calls, a null
 * options argument copies defaultOptions into the single shared reusableOptions. A null unit
 * inside the options is then auto-detected from the value before the system-specific branch
 * formats it. Most number formatting goes through shared DecimalFormat instances held by the
 * object.
 */
package app.util

import android.content.Context
import app.math.MathHelper
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.pow

object UnitFormatter {
    /**
     * Holds the system set through speedUnitType and a unit that stays null, so every call that
     * copies it auto-detects the unit from its own value.
     */
    private val defaultOptions = FormatOptions(1)
    /**
     * Scratch options shared by formatDistanceWith and by every null-options path; each user
     * overwrites its fields, through copyFrom or apply, before reading them.
     */
    private val reusableOptions = FormatOptions(1)

    // 1 = metric, 2 = imperial, 3 = nautical
    var speedUnitType: Int = 1
        set(value) {
            // Only 1, 2 and 3 are accepted; any other value throws before either the field or
            // defaultOptions changes.
            if (value != 1 && value != 2 && value != 3) {
                throw IllegalArgumentException("Given type is not supported!")
            }

            field = value
            // Mirrors the system into defaultOptions, so distance and area calls with null options
            // follow the current speed unit system.
            defaultOptions.system = value
        }

    // 10 = degrees, 11 = NATO mils
    var compassUnit: Int = 10
        set(value) {
            // Only 10 and 11 pass; formatAngle treats every unit other than 11 as degrees.
            if (value != 10 && value != 11) {
                throw IllegalArgumentException("Given compass unit is not supported!")
            }

            field = value
        }

    /**
     * Returns the unit system [unit] belongs to: 2 for imperial, 3 for nautical, 1 otherwise.
     */
    fun decimalsFor(unit: DistanceFormatter.ShareOption) = when (unit) {
        DistanceFormatter.ShareOption.FOOT,
        DistanceFormatter.ShareOption.YARD,
        DistanceFormatter.ShareOption.MILE,
        DistanceFormatter.ShareOption.MPH,
        DistanceFormatter.ShareOption.AREA_SQUAREFOOT,
        DistanceFormatter.ShareOption.AREA_ACRE,
        DistanceFormatter.ShareOption.AREA_SQUAREMILE -> 2
        DistanceFormatter.ShareOption.NAUTICAL_MILE,
        DistanceFormatter.ShareOption.KNOTS,
        DistanceFormatter.ShareOption.MILS_NAUTICAL -> 3
        else -> 1
    }

    /**
     * Pairs a unit system (1 metric, 2 imperial, 3 nautical, -1 skipped by toString) with an
     * optional forced unit and an abbreviation flag for the distance and area formatters. A null
     * unit makes the formatter detect one and write it back into this object.
     */
    class FormatOptions private constructor(var system: Int, var unit: DistanceFormatter.ShareOption?) {

        var isAbbreviated: Boolean = false

        /**
         * Leaves unit null, so each formatting call picks the unit from the value; in metric, for
         * example, that is M below 1000 m and KM from there.
         */
        constructor(system: Int) : this(system, null)

        /**
         * Derives the system from the unit through decimalsFor, e.g. YARD gives system 2 and KNOTS
         * gives 3.
         */
        constructor(unit: DistanceFormatter.ShareOption) : this(
            decimalsFor(
                unit
            ), unit
        )

        /**
         * Copies all three fields and returns this, so callers can write
         * reusableOptions.copyFrom(defaultOptions) inline.
         */
        fun copyFrom(other: FormatOptions): FormatOptions {
            system = other.system
            unit = other.unit
            isAbbreviated = other.isAbbreviated

            return this
        }

        override fun toString(): String {
            val sb = StringBuilder()
            // A system of -1 prints only the unit; any system other than 2 or 3 prints as Metric.
            if (system != -1) {
                when (system) {
                    2 -> sb.append("Imperial")
                    3 -> sb.append("Nautical")
                    else -> sb.append("Metric")
                }
                sb.append(" ")
            }

            sb.append(unit)
            return sb.toString()
        }
    }

    /**
     * These DecimalFormat instances use the default locale's symbols and HALF_EVEN rounding. '0'
     * forces a digit and '#' drops zeros, so "##0.##" turns 1.5 into "1.5" while "##0.00" gives
     * "1.50".
     */
    private val wholeFormat = DecimalFormat("#0")
    private val oneDecimalFormat = DecimalFormat("#0.0")
    private val integerFormat = DecimalFormat("###")
    private val oneDecimalTrimFormat = DecimalFormat("###.#")
    private val twoDecimalTrimFormat = DecimalFormat("##0.##")
    private val twoDecimalFormat = DecimalFormat("##0.00")
    private val wholeNumberFormat = DecimalFormat("##0")
    private val paddedWholeFormat = DecimalFormat("###0")
    private val twoDigitFormat = DecimalFormat("00")
    private val hoursFormat = wholeFormat
    /**
     * Sixteen points in 22.5 degree steps, index 0 being north; toCompassPoint indexes into this
     * array.
     */
    private val compassPoints = arrayOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW",
        "WSW", "W", "WNW", "NW", "NNW"
    )
    /**
     * Used by formatTime together with sharedDate; the pattern gives a 24-hour clock in the
     * default time zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm")
    private val sharedDate = Date()

    /**
     * Brings a bearing into 0..360. Above 360 it takes the remainder; below 0 it adds enough full
     * turns. E.g. -30 becomes 330, 725 becomes 5, and exactly 360 stays 360.
     */
    private fun normalizeDegrees(degree: Float): Float {
        var value = degree
        if (value > 360) {
            value %= 360
        } else if (value < 0) {
            value += ((-value).toInt() / 360 + 1) * 360
        }
        return value
    }

    /**
     * Rounds to two decimals by passing the value times 100 through MathHelper.round. It then
     * prints no decimals when isKb is false (used for kilobytes) or two decimals otherwise, and
     * trim drops the padding of the width-7 pattern.
     */
    private fun formatSize(size: Double, isKb: Boolean): String {
        val formattedSize = MathHelper.round(size * 100) / 100.0
        return if (!isKb) {
            "%7.0f".format(*arrayOf<Any>(formattedSize)).trim()
        } else {
            "%7.2f".format(*arrayOf<Any>(formattedSize)).trim()
        }
    }

    /**
     * Picks the distance unit of [system] that fits [meters] best, e.g.
     * [DistanceFormatter.ShareOption.M] or [DistanceFormatter.ShareOption.KM] for metric.
     */
    private fun distanceUnitFor(meters: Double, system: Int): DistanceFormatter.ShareOption =
        when (system) {
            // Imperial switches from feet to miles at one mile (1609.344 m), nautical always uses
            // nautical miles, and metric switches to kilometers at 1000 m; yards are never chosen
            // here.
            2 -> if (meters / 1609.344 < 1) DistanceFormatter.ShareOption.FOOT else DistanceFormatter.ShareOption.MILE
            3 -> DistanceFormatter.ShareOption.NAUTICAL_MILE
            else -> if (meters < 1000) DistanceFormatter.ShareOption.M else DistanceFormatter.ShareOption.KM
        }

    /**
     * Imperial gives square feet below one acre (4046.8564224 m²), square miles above 2589988 m²
     * and acres in between. Every other system, nautical included, gets square meters below 1 km²
     * and square kilometers from there.
     */
    private fun areaUnitFor(qMeter: Double, system: Int) = when (system) {
        2 -> when {
            qMeter < 4046.8564224 -> DistanceFormatter.ShareOption.AREA_SQUAREFOOT
            qMeter > 2589988.0 -> DistanceFormatter.ShareOption.AREA_SQUAREMILE
            else -> DistanceFormatter.ShareOption.AREA_ACRE
        }
        else -> when {
            qMeter < 1000000 -> DistanceFormatter.ShareOption.AREA_QM
            else -> DistanceFormatter.ShareOption.AREA_QKM
        }
    }

    /**
     * Rounds to a multiple of 10 to the power of GridMath.digitCount(value), with that power
     * raised to at least 1, so the result is always a multiple of 10. E.g. if the count is 2, 1234
     * becomes 12.34, rounds to 12 and returns 1200.
     */
    private fun roundToSignificant(value: Double): Double {
        val scale = 10.0.pow(GridMath.digitCount(value).coerceAtLeast(1).toDouble())
        return Math.round(value / scale) * scale
    }

    /**
     * Converts the m/s input with convertSpeed and picks KMH, MPH or KNOTS from speedUnitType. It
     * writes a whole number when forceInteger is set and one decimal otherwise; trim2 first rounds
     * to one decimal through MathHelper.round. E.g. 10 m/s in imperial is 22.369, shown as "22.4"
     * MPH, or "22" when forced to an integer.
     */
    fun formatSpeed(
        kmh: Double, forceInteger: Boolean, trim2: Boolean,
        unitValue: DistanceFormatter?,
    ): DistanceFormatter {
        var shareUnit = unitValue ?: DistanceFormatter()
        val output = convertSpeed(kmh)
        val unit = when (speedUnitType) {
            2 -> DistanceFormatter.ShareOption.MPH
            3 -> DistanceFormatter.ShareOption.KNOTS
            else -> DistanceFormatter.ShareOption.KMH
        }
        val value = if (trim2) {
            MathHelper.round(output *10) / 10.0
        }else output
        if (forceInteger) {
            val strOutput = wholeFormat.format(value)
            return shareUnit.setUnitValue(unit, strOutput!!)
        }

        val strOutput = oneDecimalFormat.format(value)
        return shareUnit.setUnitValue(unit, strOutput!!)
    }

    /**
     * Reuses the shared Date by setting its epoch millis, then prints it as HH:mm, e.g. "13:05",
     * tagged TIME_MOMENT_HH_MM.
     */
    fun formatTime(time: Long, unitValue: DistanceFormatter?): DistanceFormatter {
        val shareUnit = unitValue ?: DistanceFormatter()
        sharedDate.time = time
        return shareUnit.setUnitValue(
            DistanceFormatter.ShareOption.TIME_MOMENT_HH_MM,
            timeFormat.format(sharedDate)!!
        )
    }

    /**
     * Splits millis into days, hours, minutes and seconds and shows two units: days:hours from one
     * day up, hours:minutes from one hour up, else minutes:seconds. E.g. 90061000 ms is 1 d 1 h 1
     * min 1 s and gives "01:01" as TIME_DURATION_DD_HH. Each part is padded to two digits, and 100
     * days or more print three.
     */
    fun formatDuration(millis: Long, unitValue: DistanceFormatter?): DistanceFormatter {
        var unitValue = unitValue
        if (unitValue == null) {
            unitValue = DistanceFormatter()
        }
        val days = (millis / 86400000L).toInt()
        var remMillis = millis - days * 86400000L
        val hours = (remMillis / 3600000L).toInt()
        remMillis -= hours * 3600000L
        val minutes = (remMillis / 60000L).toInt()
        remMillis -= minutes *  60000L
        val seconds = (remMillis / 1000L).toInt()
        if (days > 0) {
            val sb = StringBuilder(twoDigitFormat.format(days))
            sb.append(":")
            sb.append(twoDigitFormat.format(hours.toLong()))
            return unitValue.setUnitValue(DistanceFormatter.ShareOption.TIME_DURATION_DD_HH, sb.toString())
        } else if (hours > 0) {
            val sb = StringBuilder(twoDigitFormat.format(hours))
            sb.append(":")
            sb.append(twoDigitFormat.format(minutes.toLong()))
            return unitValue.setUnitValue(DistanceFormatter.ShareOption.TIME_DURATION_HH_MM, sb.toString())
        } else {
            val sb = StringBuilder(twoDigitFormat.format(minutes))
            sb.append(":")
            sb.append(twoDigitFormat.format(seconds.toLong()))
            return unitValue.setUnitValue(DistanceFormatter.ShareOption.TIME_DURATION_MM_SS, sb.toString())
        }
    }

    /**
     * Always two decimals and the ACCELERATIONS unit, independent of speedUnitType; e.g. 1.5
     * prints "1.50".
     */
    fun formatAcceleration(
        acceleration: Float,
        unitValue: DistanceFormatter?,
    ): DistanceFormatter {
        val shareUnit = unitValue ?: DistanceFormatter()
        val unit = DistanceFormatter.ShareOption.ACCELERATIONS
        val strOutput = twoDecimalFormat.format(acceleration.toDouble())
        return shareUnit.setUnitValue(unit, strOutput!!)
    }

    /**
     * Prefixes ± to the value. Imperial converts meters to feet (÷0.3048) before printing whole
     * numbers, and every other system prints whole meters. E.g. 10 m in imperial is 32.8 ft and
     * prints "±33".
     */
    fun formatPlusMinus(altitude: Float, unitValue: DistanceFormatter?): DistanceFormatter {
        var unitValue = unitValue
        if (unitValue == null) {
            unitValue = DistanceFormatter()
        }
        val sb = StringBuilder()
        sb.append('±')
        return when (speedUnitType) {
            1 -> DistanceFormatter(DistanceFormatter.ShareOption.M, sb.append(integerFormat.format(altitude.toDouble())).toString())
            2 -> {
                val alt = (altitude / 0.3048)
                return unitValue.setUnitValue(DistanceFormatter.ShareOption.FOOT, sb.append(integerFormat.format(alt)).toString())
            }
            else -> DistanceFormatter(DistanceFormatter.ShareOption.M, sb.append(integerFormat.format(altitude.toDouble())).toString())
        }
    }

    /**
     * Narrows to Float, so the Float overload decides unit and rounding.
     */
    fun formatPlusMinus(altitude: Double, unitValue: DistanceFormatter?): DistanceFormatter =
        formatPlusMinus(altitude.toFloat(), unitValue)

    fun formatElevation(altitude: Float, unitValue: DistanceFormatter?): DistanceFormatter =
        formatElevation(altitude.toDouble(), unitValue)

    fun formatElevationDefault(altitude: Double, unitValue: DistanceFormatter?): DistanceFormatter =
        formatElevation(altitude, unitValue)

    fun formatAccelerationDefault(acceleration: Double, unitValue: DistanceFormatter?): DistanceFormatter =
        formatAcceleration(acceleration.toFloat(), unitValue)

    /**
     * Prints whole meters in metric and whole feet in both imperial and nautical; e.g. 100 m
     * becomes 328.08 ft and prints "328".
     */
    fun formatElevation(altitude: Double, unitValue: DistanceFormatter?): DistanceFormatter {
        var unitValue = unitValue
        if (unitValue == null) {
            unitValue = DistanceFormatter()
        }
        return when (speedUnitType) {
            1 -> unitValue.setUnitValue(
                DistanceFormatter.ShareOption.M,
                integerFormat.format(altitude).toString()
            )
            2, 3 -> {
                val alt = (altitude / 0.3048)
                return unitValue.setUnitValue(DistanceFormatter.ShareOption.FOOT, integerFormat.format(alt).toString())
            }
            else -> unitValue.setUnitValue(
                DistanceFormatter.ShareOption.M,
                integerFormat.format(altitude).toString()
            )
        }
    }

    /**
     * @param bearing bearing 0..360
     * @param unitValue Object that holds value and unit of entry to show. It get used when not
     * null. Using value reduce drastically creation of new objects.
     * @return ([DistanceFormatter.ShareOption], value) as result-object
     */
    fun formatAngle(bearing: Float, unitValue: DistanceFormatter?, unit: Int = -1): DistanceFormatter {
        var unitValue = unitValue
        // The default of -1 means the current compassUnit; formatPlain passes 10 to force degrees.
        val auxUnit = if (unit == -1) compassUnit else unit

        if (unitValue == null) {
            unitValue = DistanceFormatter()
        }

        // Shadows the parameter with its 0..360 form, so both unit branches work on the normalized
        // value.
        val bearing = normalizeDegrees(bearing)
        return when (auxUnit) {
            // 6400 / 360 gives 17.777… mils per degree, so 90 degrees prints "1600".
            11 -> {
                // 6400 mils per full circle
                unitValue.setUnitValue(
                    DistanceFormatter.ShareOption.MILS_NATO_6400,
                    paddedWholeFormat.format(bearing * 17.77777777777778)!!
                )
            }
            else -> {
                // Any unit other than 11 lands here as whole degrees, rounded half-even, so 359.6
                // prints "360".
                unitValue.setUnitValue(
                    DistanceFormatter.ShareOption.DEGREES,
                    wholeNumberFormat.format(bearing.toDouble())!!
                )
            }
        }
    }

    /**
     * Maps a bearing to one of the 16 compass points.
     * @param bearing bearing in degrees
     * @return compass point, "N" when out of range.
     */
    fun toCompassPoint(bearing: Float): String {
        // Shifts by half a sector (11.25) and divides by the 22.5 degree sector width; e.g. a
        // wrapped bearing of 30 gives 0.83, ceil 1, "NNE".
        val pointFloat = (GridMath.positiveModulo(bearing, 360) - 11.25) / 22.5f
        val cardinalPoint = ceil(pointFloat).toInt()

        // Values up to 11.25 give index 0 or less, and values above 348.75 give 16; both return
        // "N", covering the north sector as it wraps across 0.
        return if (cardinalPoint > 0 && cardinalPoint < compassPoints.size) compassPoints[cardinalPoint] else "N"
    }

    /** Like [formatAngle] for a bearing in degrees (-360..360 or beyond). */
    @JvmOverloads
    fun formatBearing(bearing: Float, unitValue: DistanceFormatter? = null): DistanceFormatter =
        formatAngle(bearing, unitValue)

    /** Direction to a destination, in the current compass unit. */
    fun formatDirection(bearing: Float, unitValue: DistanceFormatter?): DistanceFormatter =
        formatAngle(bearing, unitValue)

    /** The bearing in plain degrees, whatever the compass unit. */
    fun formatPlain(bearing: Float, unitValue: DistanceFormatter?): DistanceFormatter =
        formatAngle(bearing, unitValue, 10)

    /**
     * Narrows to Float and uses the current compassUnit.
     */
    fun formatAngle(bearing: Double, unitValue: DistanceFormatter?): DistanceFormatter =
        formatAngle(bearing.toFloat(), unitValue)

    /** The label of [unit]: abbreviation for [DistanceFormatter.Style.SHORT], else its full name. */
    fun formatUnit(ctx: Context, unit: DistanceFormatter.ShareOption, style: DistanceFormatter.Style): String =
        DistanceFormatter.unitLabel(unit, style)

    /**
     * Whole degrees after normalizeDegrees, with no unit attached; e.g. -90 prints "270".
     */
    fun formatDegrees(degree: Float): String {
        return wholeNumberFormat.format((normalizeDegrees(degree).toDouble())!!)
    }

    /**
     * Divides by 1024 until the value drops under 1024 or six divisions are done, and that count
     * picks the unit. The text is computed from the original size, so the integer divisions cost
     * no precision. E.g. 1572864 bytes divides twice, giving 1572864 / 1048576 = 1.5, shown as
     * "1.50" MEGABYTES.
     */
    fun formatFileSize(size: Long, reuse: DistanceFormatter = DistanceFormatter()): DistanceFormatter {
        var correctedSize = size
        var power = 0
        for (i in 0..5) {
            if (correctedSize < 1024L) break
            correctedSize /= 1024L
            power += 1
        }

        if (power == 0) {
            // Bytes print exactly; zero and negative sizes end up here because they never reach
            // 1024.
            reuse.setUnitValue(DistanceFormatter.ShareOption.BYTES, size.toString() + "")
        } else if (power == 1) {
            // Kilobytes get no decimals, so 2048 bytes prints "2".
            reuse.setUnitValue(
                DistanceFormatter.ShareOption.KILOBYTES,
                formatSize(size / 1024.0, false)
            )
        } else if (power == 2) {
            reuse.setUnitValue(
                DistanceFormatter.ShareOption.MEGABYTES,
                formatSize(size / Math.pow(1024.0, power.toDouble()), true)
            )
        } else if (power == 3) {
            reuse.setUnitValue(
                DistanceFormatter.ShareOption.GIGABYTES,
                formatSize(size / Math.pow(1024.0, power.toDouble()), true)
            )
        } else if (power == 4) {
            reuse.setUnitValue(
                DistanceFormatter.ShareOption.TERABYTES,
                formatSize(size / Math.pow(1024.0, power.toDouble()), true)
            )
        } else {
            reuse.setUnitValue(
                DistanceFormatter.ShareOption.PETABYTES,
                formatSize(size / Math.pow(1024.0, power.toDouble()), true)
            )
        }

        return reuse
    }

    /** [size] bytes as display text, e.g. "1.25 MB". */
    fun formatFileSize(ctx: Context, size: Long): String = formatByteCount(ctx, size)

    /**
     * Formats into a fresh DistanceFormatter through the default argument of formatFileSize, then
     * renders number and unit with the context.
     */
    fun formatByteCount(ctx: Context, bytes: Long ): String {
        val unit = formatFileSize(bytes)
        return unit.toDisplayString(ctx)
    }

    /**
     * java.io.File.length() returns 0 for a missing file, so that case prints as zero bytes.
     */
    fun formatFileLength(ctx: Context, f: File): String {
        return formatByteCount(ctx, f.length())
    }

    /**
     * Picks the unit from the power of 1000: log10(bps) / 3, truncated, gives 0 for plain, 1 for
     * kilo, 2 for mega, and 3 or more all print as giga, always with one decimal. E.g. 2500 bps
     * gives 1.13, index 1, "2.5" KBPS.
     */
    fun formatDataRate(bps: Double, unitValue: DistanceFormatter?): DistanceFormatter {
        var uv = unitValue ?: DistanceFormatter()
        // log10 of 0 is negative infinity and of a negative value NaN. toInt maps these to
        // Int.MIN_VALUE and 0, and the coercion keeps index 0, so such inputs print in plain BPS.
        val i = (log10(bps) / 3).toInt().coerceAtLeast(0)
        val value = when (i) {
            0 -> {
                uv.setUnitValue(DistanceFormatter.ShareOption.BPS,oneDecimalFormat.format(bps)!!)
            }
            1 -> {
                uv.setUnitValue(DistanceFormatter.ShareOption.KBPS, oneDecimalFormat.format(bps.toDouble()/ 1000.0)!!)
            }
            2 -> {
                uv.setUnitValue(DistanceFormatter.ShareOption.MBPS,oneDecimalFormat.format(bps/ 1000.0.pow(2))!!)
            }
            else -> {
                uv.setUnitValue(DistanceFormatter.ShareOption.GBPS, oneDecimalFormat.format(bps/ 1000.0.pow(3))!!)
            }
        }
        return value
    }

    /** [formatDistance] with the default options. */
    fun formatDistance(meter: Double, unitValue: DistanceFormatter?): DistanceFormatter =
        formatDistance(meter, null, unitValue)

    /**
     * Resolves options (null copies defaultOptions into reusableOptions), then auto-detects the
     * unit when none is set and writes it into that same options object before branching on
     * system. A caller's own FormatOptions with a null unit therefore keeps the detected unit for
     * later calls.
     */
    fun formatDistance(meter: Double, options: FormatOptions?, unitValue: DistanceFormatter?): DistanceFormatter {
        var options = options ?: reusableOptions.copyFrom(defaultOptions)
        val uv = unitValue ?: DistanceFormatter()

        if (options.unit == null) {
            //Unit not set for current formatting call, auto-detect for actual value.
            options.unit = distanceUnitFor(meter, options.system)
        }

        when (options.system) {
            // value holds miles and is used only by the mile branch.
            2 -> {
                val value = meter / 1609.344
                return when (options.unit) {
                    // Feet under 1000 keep up to two decimals and larger counts print whole. E.g.
                    // 100 m is 328.08 ft and prints "328.08"; 500 m is 1640.42 ft and prints
                    // "1640".
                    DistanceFormatter.ShareOption.FOOT -> {
                        val meter = meter / 0.3048
                        uv.setUnitValue(DistanceFormatter.ShareOption.FOOT,
                                if (meter < 1000) twoDecimalTrimFormat.format(meter)!! else integerFormat.format(meter)!!)
                    }
                    // Yards appear only when the caller sets YARD, since auto-detection never
                    // picks it.
                    DistanceFormatter.ShareOption.YARD -> {
                        val yard = (meter / 0.914398416)
                        uv.setUnitValue(DistanceFormatter.ShareOption.YARD, twoDecimalTrimFormat.format(yard)!!)
                    }
                    else -> {
                        // Abbreviated output drops trailing zeros, so 1609.344 m prints "1"
                        // abbreviated and "1.00" otherwise; 2000 m is 1.2427 mi and prints "1.24"
                        // either way.
                        if (options.isAbbreviated) {
                            uv.setUnitValue(DistanceFormatter.ShareOption.MILE, twoDecimalTrimFormat.format(value)!!)
                        } else {
                            uv.setUnitValue(DistanceFormatter.ShareOption.MILE, twoDecimalFormat.format(value)!!)
                        }
                    }
                }
            }
            // Nautical ignores options.unit. The factor is 1/1852, so 1852 m prints "1"
            // abbreviated or "1.00" in full.
            3 -> {
                val meter = (meter * 0.0005399568034557236)
                return if (options.isAbbreviated) {
                    uv.setUnitValue(DistanceFormatter.ShareOption.NAUTICAL_MILE, twoDecimalTrimFormat.format(meter)!!)
                } else {
                    uv.setUnitValue(DistanceFormatter.ShareOption.NAUTICAL_MILE, twoDecimalFormat.format(meter)!!)
                }
            }
            else -> {
                // Covers metric and any system other than 2 or 3. Only an explicit or detected KM
                // goes to kilometers, and every other unit prints whole meters. E.g. 1500 m prints
                // "1.5" abbreviated or "1.50" in full.
                return if (options.unit == DistanceFormatter.ShareOption.KM) {
                    val round = 1000.0
                    val formatter = if (options.isAbbreviated) twoDecimalTrimFormat else twoDecimalFormat
                    uv.setUnitValue(DistanceFormatter.ShareOption.KM, formatter.format((meter / round))!!)
                } else {
                    uv.setUnitValue(DistanceFormatter.ShareOption.M, integerFormat.format(meter).toString())
                }
            }
        }
    }

    /**
     * Formats [meters] in the current unit system, picking the unit that fits best.
     * @param meters Value to format
     */
    fun formatDistanceDefault(meters: Double, unitValue: DistanceFormatter?): DistanceFormatter {
        return formatDistanceWith(meters, false, unitValue)
    }

    fun formatDistanceWith(meters: Double, forceAbreviated: Boolean, unitValue: DistanceFormatter?): DistanceFormatter {
        // Fills the shared reusableOptions with the current system and the auto-detected unit
        // before passing it on, so options.unit is already set when formatDistance checks it.
        reusableOptions.apply{
            unit = distanceUnitFor(meters, speedUnitType)
            system = speedUnitType
            isAbbreviated = forceAbreviated
        }

        return formatDistance(meters, reusableOptions, unitValue)
    }

    /**
     * Like [formatDistance], but meter, foot and yard values are rounded with [roundToSignificant].
     */
    fun formatDistanceRounded(meter: Double, options: FormatOptions?, unitValue: DistanceFormatter?): DistanceFormatter {
        // Same option resolution as formatDistance, including writing a detected unit back into
        // the options object.
        var options = options ?: reusableOptions.copyFrom(defaultOptions)
        val uv = unitValue ?: DistanceFormatter()

        if (options.unit == null) {
            //Unit not set for current formatting call, auto-detect for actual value.
            options.unit = distanceUnitFor(meter, options.system)
        }

        when (options.system) {
            2 -> {
                val value = meter / 1609.344
                return when (options.unit) {
                    DistanceFormatter.ShareOption.FOOT -> {
                        // Feet go through roundToSignificant before printing, with no split at
                        // 1000 as in formatDistance.
                        val meter = meter / 0.3048
                        uv.setUnitValue(DistanceFormatter.ShareOption.FOOT,
                                twoDecimalTrimFormat.format(roundToSignificant(meter))!!)
                    }
                    DistanceFormatter.ShareOption.YARD -> {
                        val yard = (meter / 0.914398416)
                        uv.setUnitValue(DistanceFormatter.ShareOption.YARD,
                                twoDecimalTrimFormat.format(roundToSignificant(yard))!!)
                    }
                    else -> {
                        if (options.isAbbreviated) {
                            uv.setUnitValue(DistanceFormatter.ShareOption.MILE, twoDecimalTrimFormat.format(value)!!)
                        } else {
                            uv.setUnitValue(DistanceFormatter.ShareOption.MILE, twoDecimalFormat.format(value)!!)
                        }
                    }
                }
            }
            3 -> {
                val meter = (meter * 0.0005399568034557236)
                return if (options.isAbbreviated) {
                    uv.setUnitValue(DistanceFormatter.ShareOption.NAUTICAL_MILE, twoDecimalTrimFormat.format(meter)!!)
                } else {
                    uv.setUnitValue(DistanceFormatter.ShareOption.NAUTICAL_MILE, twoDecimalFormat.format(meter)!!)
                }
            }
            else -> {
                return if (options.unit == DistanceFormatter.ShareOption.KM) {
                    val round = 1000.0
                    val formatter = if (options.isAbbreviated) twoDecimalTrimFormat else twoDecimalFormat
                    uv.setUnitValue(DistanceFormatter.ShareOption.KM, formatter.format((meter / round))!!)
                } else {
                    // Meters are rounded with roundToSignificant, so they print as multiples of
                    // 10; kilometers, miles and nautical miles keep their decimals.
                    uv.setUnitValue(DistanceFormatter.ShareOption.M, integerFormat.format(roundToSignificant(meter)).toString())
                }
            }
        }
    }

    /**
     * In contrast to [formatDistance], this function produce a one decimal output for any distance
     * below one kilometer, even for meters, if [FormatOptions.isAbbreviated] is false
     */
    fun formatDistanceDecimal(meter: Double, options: FormatOptions?, unitValue: DistanceFormatter?): DistanceFormatter {
        // When options is null, this is reusableOptions itself, the same object formatDistance
        // then receives, so the unit it detects is visible in the check below.
        val options = options ?: reusableOptions.copyFrom(defaultOptions)
        val result = unitValue ?: DistanceFormatter()

        // Must run first: it fills options.unit, which the metric check below relies on when the
        // caller left it null.
        formatDistance(meter, options, result)

        // Only unabbreviated metric meters are rewritten, with up to one decimal, so 523.46 m
        // prints "523.5" instead of "523".
        if (options.system == 1 && options.unit == DistanceFormatter.ShareOption.M
                && !options.isAbbreviated) {
            result.setUnitValue(DistanceFormatter.ShareOption.M, oneDecimalTrimFormat.format(meter)!!)
        }

        return result
    }

    /**
     * Drops sub-second millis, then splits the rest into hours, minutes and seconds; hours are
     * unpadded and shown only when non-zero. E.g. 3725000 ms gives "1:02:05" as
     * TIME_DURATION_HH_MM_SS, and 125000 ms gives "02:05" as TIME_DURATION_MM_SS.
     */
    fun formatHhMmSs(millis: Long, unitValue: DistanceFormatter?): DistanceFormatter {
        var uv = unitValue ?: DistanceFormatter()
        var sec = millis / 1000

        val hours = (sec / 3600).toInt()
        sec -= (hours * 3600)
        val minutes = (sec / 60).toInt()
        sec -= (minutes * 60)

        val sb = StringBuilder()

        if (hours > 0) {
            sb.append(hoursFormat.format(hours.toLong()))
            sb.append(":")
        }

        sb.append(twoDigitFormat.format(minutes.toLong()))
        sb.append(":")
        sb.append(twoDigitFormat.format(sec))

        return uv.setUnitValue(if (hours > 0)
            DistanceFormatter.ShareOption.TIME_DURATION_HH_MM_SS
        else
            DistanceFormatter.ShareOption.TIME_DURATION_MM_SS, sb.toString()
        )
    }

    /**
     * Plain text with h, m and s suffixes. Zero hours or minutes are left out but seconds always
     * appear, so 3605000 ms gives "1h 5s" and 500 ms gives "0s".
     */
    fun formatDurationText(millis: Long): String {
        var sec = millis / 1000

        val hours = (sec / 3600).toInt()
        sec -= (hours * 3600)
        val minutes = (sec / 60).toInt()
        sec -= (minutes * 60)

        val sb = StringBuilder()
        if (hours > 0) {
            sb.append(hours)
            sb.append("h ")
        }
        if (minutes > 0) {
            sb.append(minutes)
            sb.append("m ")
        }
        sb.append(sec)
        sb.append("s")
        return sb.toString()
    }

    /**
     * Same option handling as formatDistance: null options use reusableOptions, and a detected
     * unit is written back. Here, though, unitValue must not be null. Imperial uses 0.09290304 m²
     * per square foot, 4046.8564224 per acre and 2589988 per square mile, and every unit keeps up
     * to two decimals.
     */
    fun formatArea(meter: Double, options: FormatOptions?, unitValue: DistanceFormatter): DistanceFormatter {
        val options = options ?: reusableOptions.copyFrom(defaultOptions)

        if (options.unit == null) {
            //Unit not set for current formatting call, auto-detect for actual value.
            options.unit = areaUnitFor(meter, options.system)
        }

        when (options.system) {
            2 -> {
                return when (options.unit) {
                    DistanceFormatter.ShareOption.AREA_SQUAREFOOT -> {
                        unitValue.setUnitValue(DistanceFormatter.ShareOption.AREA_SQUAREFOOT, twoDecimalTrimFormat.format(meter / 0.09290304)!!)
                    }
                    DistanceFormatter.ShareOption.AREA_ACRE -> {
                        val acres = (meter / 4046.8564224)
                        unitValue.setUnitValue(DistanceFormatter.ShareOption.AREA_ACRE, twoDecimalTrimFormat.format(acres)!!)
                    }
                    else -> {
                        val squaremile = (meter / 2589988.0)
                        unitValue.setUnitValue(DistanceFormatter.ShareOption.AREA_SQUAREMILE, twoDecimalTrimFormat.format(squaremile)!!)
                    }
                }
            }
            else -> {
                return when (options.unit) {
                    // Hectares need an explicit unit, since areaUnitFor never returns AREA_HECTAR;
                    // e.g. 25000 m² prints "2.5".
                    DistanceFormatter.ShareOption.AREA_HECTAR -> {
                        unitValue.setUnitValue(DistanceFormatter.ShareOption.AREA_HECTAR, twoDecimalTrimFormat.format(meter / 10000)!!)
                    }
                    DistanceFormatter.ShareOption.AREA_QKM -> {
                        unitValue.setUnitValue(DistanceFormatter.ShareOption.AREA_QKM, twoDecimalTrimFormat.format(meter / 1000000)!!)
                    }
                    else -> {
                        // Any other unit, AREA_QM included, prints plain square meters.
                        unitValue.setUnitValue(DistanceFormatter.ShareOption.AREA_QM, twoDecimalTrimFormat.format(meter)!!)
                    }
                }
            }
        }
    }

    /**
     * [ms] (m/s) in the speed unit of [unitType] (1 metric, 2 imperial, 3 nautical; 0 for the
     * current [speedUnitType]).
     */
    fun convertSpeed(ms: Double, unitType: Int): Double = when (if (unitType == 0) speedUnitType else unitType) {
        // 10 m/s gives 22.37 mph, 19.44 knots or 36 km/h; unitType 0 follows speedUnitType, and
        // any value other than 2 or 3 yields km/h.
        2 -> ms * 2.236936292054402
        3 -> ms * 1.9438444924406046
        else -> ms * 3.6
    }

    // Converts m/s into the current speed unit
    fun convertSpeed(kmh: Double): Double {
        // formatSpeed calls this overload, so its factors decide every speed shown through
        // formatSpeed.
        val output: Double
        when (speedUnitType) {
            2 -> {
                output = kmh * 2.236936292054402
            }
            3 -> {
                output = kmh * 1.9438444924406046
            }
            else -> {
                output = kmh * 3.6f
            }
        }
        return output
    }

    /**
     * Using [DistanceFormatter] helps making successive calls faster just by reusing old object
     * without creating new once.
     *
     * @param value Speed in m/s, will be converted to the current speed unit
     *
     * @return [DistanceFormatter] that hold unit and formatted value
     */
    fun formatSpeedDefault(value: Double, unitValue: DistanceFormatter?): DistanceFormatter {
        // Neither forced to an integer nor pre-rounded, so the text keeps one decimal, e.g. 10 m/s
        // in metric prints "36.0".
        return formatSpeed(value, false, false, unitValue)
    }
    fun formatSpeedOptional(value: Double, forceRounding: Boolean, unitValue: DistanceFormatter?): DistanceFormatter {
        // forceRounding is passed as formatSpeed's forceInteger, giving whole numbers such as "36"
        // when true.
        return formatSpeed(value, forceRounding, false, unitValue)
    }
}
