package app.util

import android.content.Context

/**
 * Holds a formatted value together with its unit, as filled by [UnitFormatter]; callers reuse one
 * instance for successive formatting calls. [format] joins value and unit for display; as a
 * [CharSequence] it reads as that text.
 */
class DistanceFormatter @JvmOverloads constructor(
    var unit: ShareOption? = null,
    var value: String = ""
) : CharSequence {

    /** Units of formatted values: abbreviation and full name. */
    enum class ShareOption(val symbol: String, val label: String) {
        M("m", "meters"),
        KM("km", "kilometers"),
        FOOT("ft", "feet"),
        YARD("yd", "yards"),
        MILE("mi", "miles"),
        NAUTICAL_MILE("nm", "nautical miles"),
        KMH("km/h", "kilometers per hour"),
        MPH("mph", "miles per hour"),
        KNOTS("kn", "knots"),
        ACCELERATIONS("m/s²", "meters per second squared"),
        DEGREES("°", "degrees"),
        MILS_NATO_6400("mil", "mils (NATO, 6400)"),
        MILS_NAUTICAL("mil", "mils (nautical)"),
        AREA_QM("m²", "square meters"),
        AREA_HECTAR("ha", "hectares"),
        AREA_QKM("km²", "square kilometers"),
        AREA_SQUAREFOOT("ft²", "square feet"),
        AREA_ACRE("ac", "acres"),
        AREA_SQUAREMILE("mi²", "square miles"),
        BYTES("B", "bytes"),
        KILOBYTES("KB", "kilobytes"),
        MEGABYTES("MB", "megabytes"),
        GIGABYTES("GB", "gigabytes"),
        TERABYTES("TB", "terabytes"),
        PETABYTES("PB", "petabytes"),
        BPS("bit/s", "bits per second"),
        KBPS("kbit/s", "kilobits per second"),
        MBPS("Mbit/s", "megabits per second"),
        GBPS("Gbit/s", "gigabits per second"),
        TIME_MOMENT_HH_MM("", "hh:mm"),
        TIME_DURATION_MM_SS("min", "mm:ss"),
        TIME_DURATION_HH_MM("h", "hh:mm"),
        TIME_DURATION_HH_MM_SS("h", "hh:mm:ss"),
        TIME_DURATION_DD_HH("d", "dd:hh"),
        /** A unit chosen by the user's own format; carries no label. */
        CUSTOM("", "");

        /** Units written right after the value, without a space. */
        val isAttached: Boolean
            get() = this == DEGREES
    }

    /** NORMAL: "12.5 km"; SHORT: "12.5km" (no space). */
    enum class Style { NORMAL, SHORT }

    fun setUnitValue(unit: ShareOption, value: String): DistanceFormatter {
        this.unit = unit
        this.value = value
        return this
    }

    /** The abbreviation of [unit], null without a unit. */
    val unitSymbol: String?
        get() = unit?.symbol

    /** Value and unit for display. */
    @JvmOverloads
    fun format(ctx: Context?, style: Style = Style.NORMAL): String {
        val u = unit ?: return value
        if (u.symbol.isEmpty()) return value
        return if (style == Style.SHORT || u.isAttached) value + u.symbol else value + " " + u.symbol
    }

    fun formatWithStyle(ctx: Context?, style: Style): String = format(ctx, style)

    @JvmOverloads
    fun toDisplayString(ctx: Context?, style: Style = Style.NORMAL): String = format(ctx, style)

    fun toText(ctx: Context?): String = format(ctx)

    fun localize(ctx: Context?): String = format(ctx)

    /** The value with a degree sign (for bearings in degrees). */
    fun formatDegrees(ctx: Context?): String = value + ShareOption.DEGREES.symbol

    fun toFloat(): Float = value.replace(',', '.').filter { it.isDigit() || it == '.' || it == '-' }.toFloatOrNull() ?: 0f

    fun toInt(): Int = toFloat().toInt()

    override fun toString(): String = format(null)

    // as text: the formatted value with its unit, see [toString]

    override val length: Int
        get() = toString().length

    override fun get(index: Int): Char = toString()[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = toString().subSequence(startIndex, endIndex)

    companion object {

        @JvmStatic
        fun format(uv: DistanceFormatter, ctx: Context?): String = uv.format(ctx)

        @JvmStatic
        fun formatLabel(uv: DistanceFormatter, ctx: Context?): String = uv.format(ctx)

        @JvmStatic
        fun toDisplayText(uv: DistanceFormatter, ctx: Context?): String = uv.format(ctx)

        /** The unit's abbreviation ([Style.SHORT]) or full name ([Style.NORMAL]). */
        @JvmStatic
        fun unitLabel(unit: ShareOption, style: Style): String =
            if (style == Style.SHORT) unit.symbol else unit.label
    }
}
