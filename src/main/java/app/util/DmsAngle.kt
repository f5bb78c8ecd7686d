package app.util

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs

class DmsAngle : Coordinate {
    var degrees = 0
        private set
    private var minutes = 0.0
    private var seconds = 0.0

    /**
     * The sign of this angle.
     */
    private var sign = 1

    private val normalizeEnabled = true
    var decimalDegrees = 0.0
        private set
    private val roundDigits = 1

    constructor(decimal: Double) {
        setDecimal(decimal)
    }

    constructor(degrees: Int, minutes: Double, seconds: Double) {
        setDms(degrees, minutes, seconds)
    }

    private fun appendTo(sb: StringBuilder, type: FormatType) {
        sb.append(degreesFormat.format(abs(degrees.toDouble()))).append('°')
        if (type === FormatType.DEGMINSEC || type === FormatType.DEGMINSEC_STEADY_LENGTH) {
            sb.append(minutesFormat.format(abs(minutes.toInt()))).append("'")
            if (type == FormatType.DEGMINSEC) {
                sb.append(secondsFormat.format(abs(seconds)))
            } else {
                sb.append(secondsPaddedFormat.format(abs(seconds)))
            }
            sb.append("\"")
        } else if (type === FormatType.DEGMIN) {
            sb.append(minutesDecimalFormat.format(abs(minutes)))
                .append("'")
        }
    }

    private fun normalize() {
        if (normalizeEnabled) {
            // normalize seconds (x/60 = min)
            var tmp = GridMath.round(seconds, roundDigits)
            if (tmp >= 60) {
                seconds = GridMath.round(tmp % 60, roundDigits)
                minutes = (minutes.toInt() + (tmp / 60).toInt()).toDouble()
            }
            tmp = GridMath.round(minutes, roundDigits)
            if (tmp >= 60) {
                minutes = GridMath.round(tmp % 60, roundDigits)
                degrees += (tmp / 60).toInt()
            }
        }
    }

    private fun setDms(degrees: Int, minutes: Double, seconds: Double) {
        sign = if (degrees >= 0) 1 else -1
        this.degrees = degrees
        this.minutes = minutes
        this.seconds = seconds
        decimalDegrees = sign * (abs(degrees.toDouble()) + ((minutes + seconds / 60) / 60))
    }

    /**
     * Return the minutes formated as string.
     *
     * @param type The format type.
     * @return The minutes.
     */
    fun formatMinutes(type: FormatType): String {
        return when (type) {
            FormatType.DEGMIN -> minutesFormat.format(minutes)
            FormatType.DEGMINSEC -> minutesFormat.format(minutes.toInt())
            else -> minutesFormat.format(minutes)
        }
    }

    /**
     * Return the seconds formated as string.
     *
     * @return The seconds.
     */
    fun formatSeconds(): String {
        return secondsFormat.format(seconds)
    }

    /**
     * @param type The Formatting type.
     * @return The Latitude formatted according to `type`.
     */
    fun formatLatitude(type: FormatType): String {
        val sb = StringBuilder()
        appendTo(sb, type)
        return sb.append(if (sign < 0) "S" else "N").toString()
    }

    /**
     * @param type The Formatting type.
     * @return The Longitude formatted according to `type`.
     */
    fun formatLongitude(type: FormatType): String {
        val sb = StringBuilder()
        appendTo(sb, type)
        return sb.append(if (sign < 0) "W" else "E").toString()
    }

    /**
     * Set this angle to the given decimal value.
     *
     * @param decimal The decimal value to use.
     */
    fun setDecimal(decimal: Double) {
        decimalDegrees = GridMath.round(decimal, 6)
        degrees = abs(decimal.toInt())
        sign = if (decimal >= 0) 1 else -1
        minutes = (abs(decimal) - degrees) * 60
        seconds = (minutes - minutes.toInt()) * 60
        normalize()
    }

    enum class FormatType {
        DEGMINSEC, DEGMIN, DEGMINSEC_STEADY_LENGTH
    }

    companion object {
        // 4 decimals
        private val fourDecimalFormat = DecimalFormat("##.0000")
        private val degreesFormat = DecimalFormat("###")
        private val minutesFormat = DecimalFormat("00.###")
        private val minutesDecimalFormat = DecimalFormat("0.000")
        private val secondsFormat = DecimalFormat("0.#")
        private val secondsPaddedFormat = DecimalFormat("00.00")

        /**
         * Parse the given "latitude" or "longitude" string in all its variations.
         *
         * @param angle The string to parse.
         * @return The parsed DMS-Angle with sign for Latitude and Longitude.
         */
        fun parseDms(angle: String): DmsAngle {
            val tcla = angle.trim().lowercase(Locale.ROOT)
            var sign = 1
            if (tcla.indexOf('w') != -1 || tcla.indexOf('s') != -1) {
                sign = -1
            }
            ErrorLog.info("sign: $sign tcla: $tcla")

            val splitter = Regex("[^0-9,.\\-+]")
            val parts = splitter.split(angle, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            var degrees = 0
            var counter = 0
            var minutes = 0.0
            var seconds = 0.0
            for (item in parts) {
                if (item.trim().isNotEmpty()) {
                    if (counter == 0) {
                        degrees = item.toInt()
                    } else if (counter == 1) {
                        minutes = item.replace(',', '.').toDouble()
                    } else if (counter == 2) {
                        seconds = item.replace(',', '.').toDouble()
                    }
                    counter++
                }
            }
            return DmsAngle(sign * degrees, minutes, seconds).also {
                if (sign < 0 && degrees == 0) {
                    it.sign = -1
                    it.decimalDegrees = -it.decimalDegrees
                }
            }
        }

        /**
         * Parse a decimal string, using either "." or "," as decimal delimiter.
         *
         * @param decimal The decimal string.
         * @return The parsed decimal as [DmsAngle].
         */
        fun parseDecimal(decimal: String): DmsAngle {
            return DmsAngle(decimal.replace(',', '.').toDouble())
        }
    }
}
