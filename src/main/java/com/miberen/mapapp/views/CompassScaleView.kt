/*
 * Draws a horizontal compass band that scrolls with the heading, in degrees or in mils depending
 * on UnitFormatter.compassUnit. setOrientation splits the heading into a tick-aligned major offset
 * and a remainder. onDraw then lays out ticks and labels for a 180° window centred on that
 * heading. onSizeChanged must run before drawing gives useful output, since it sets the width,
 * height and text sizes that every x mapping and label uses. After setCourseToDestination, a
 * circle marks the course's offset from the heading. Mil labels are cached as TextItem objects,
 * and the cache is cleared whenever the size, and with it the text size, changes.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.util.ArcAngles
import app.util.GeoUtils
import app.util.UnitFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.CalloutBackground
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign
import geo.Orientation
import java.text.DecimalFormat
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Compass band view.
 *
 */
class CompassScaleView : AbstractCompassView, CompassListener {

    /**
     * Kotlin runs the property initializers before this body, so the default colors already exist
     * when applyAttributes replaces them, and the paints below pick up the attribute colors.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, true) {
        if (null != attrs)
            applyAttributes(attrs)

        val r = resources

        textPaint = Paint().apply {
            color = darkColor
            strokeWidth = r.getDimension(R.dimen.compass_band_unit_size)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.MONOSPACE
            textSize = r.getDimension(R.dimen.compass_band_text_size)
        }
        tickPaint = Paint().apply {
            color = lightColor
            strokeWidth = r.getDimension(R.dimen.compass_band_unit_size)
        }
        labelPaint = Paint().apply {
            color = lightColor
            isAntiAlias = true
            strokeWidth = r.getDimension(R.dimen.compass_band_text_stroke_width)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        courseLinePaint = Paint().apply {
            color = courseMarkerColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = r.getDimension(R.dimen.map_widget_margin)
        }

    }

    /**
     * Heading in degrees from the last setOrientation; courseToX places the course marker relative
     * to it.
     */
    private var orientation = 0f

    /**
     * Tick-aligned part of the heading, a multiple of 30 in degree mode or 800 in mil mode; it is
     * added to each loop value to give that tick's label.
     */
    private var majorOffset = 0
    /**
     * Remainder of the heading below majorOffset, subtracted from every tick position so the scale
     * slides between whole ticks and the value shown at the centre line equals the heading.
     */
    private var minorOffset = 0

    private var courseDegrees = 0f
    private var showCourse = false

    private var useMilScale = false

    /**
     * Set in onSizeChanged; when true, numeric degree labels ending in '0' lose that last
     * character.
     */
    private var trimLabels = false

    private var width = 0f
    private var height = 0f

    private var leftBound = 0f
    private var rightBound = 0f
    private var labelTextSize = 16f

    private var lightColor = Color.parseColor("#ffcccccc")
    private var darkColor = Color.parseColor("#ffaaaaaa")
    private val courseMarkerColor = ContextCompat.getColor(context, R.color.amc_brand_primary)
    private val courseColor = Color.parseColor("#ffff1313")

    private val unitSize = resources.getDimension(R.dimen.compass_band_unit_size)
    private val minorTickSize = resources.getDimension(R.dimen.compass_band_minor_tick_size)
    private val majorTickSize = resources.getDimension(R.dimen.compass_band_major_tick_size)
    private val courseMarkerRadius = resources.getDimension(R.dimen.compass_band_text_size)
    private val showNorthMarker = true

    private val numberFormat = DecimalFormat("####")

    private var backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.compass_band_foreground)

    private val textPaint: Paint
    private val tickPaint: Paint
    private val labelPaint: Paint
    private val courseLinePaint: Paint

    /**
     * Mil-scale label items keyed by their text; each depends on textPaint's size, so
     * onSizeChanged clears the map.
     */
    private val labelCache = HashMap<String, CalloutBackground>()

    private fun drawCourseMarker(canvas: Canvas) {
        var x = courseToX(courseDegrees)

        // Clamps the circle so it stays fully on the canvas, and switches to courseColor whenever
        // the course sits at or beyond either edge of the visible window.
        if (x - courseMarkerRadius < 0) {
            courseLinePaint.color = courseColor
            x = courseMarkerRadius
        } else if (x + courseMarkerRadius > canvas.width) {
            x = canvas.width - courseMarkerRadius
            courseLinePaint.color = courseColor
        } else {
            courseLinePaint.color = courseMarkerColor
        }

        canvas.drawCircle(x, 12f, courseMarkerRadius, courseLinePaint)
    }

    /**
     *
     * @param degree degrees to display (can be less than 0)
     */
    private fun drawDegreeLabel(canvas: Canvas, degree: Int, x: Float, y: Float) {
        // Multiples of 90 get compass-point text in labelPaint, with north in its own color; all
        // other values get the numeric angle in textPaint.
        val nd = normalizeDegrees(degree)
        if (nd % 90 == 0) {
            labelPaint.color = if (nd == 0) mainMarkerNorthColor else mainMarkerColor
            // Lowering the baseline by a third of the label size moves the larger compass-point
            // text toward the band's middle.
            canvas.drawText(UnitFormatter.toCompassPoint(nd.toFloat()), x, y + labelTextSize / 3, labelPaint)
        } else {
            var text = GeoUtils.geometry.displayAngle(nd).toString()
            // Example: "120" becomes "12" when trimLabels is set.
            if (trimLabels && text.endsWith('0'))
                text = text.substring(0, text.length - 1)
            canvas.drawText(text, x, y + 3, textPaint)
        }
    }

    /**
     *
     * @param mils number of mils to display (can be less than 0)
     */
    private fun drawMilLabel(canvas: Canvas, mils: Int, x: Float, y: Float) {
        // Converted to degrees only to decide whether this value is a cardinal point that gets
        // compass-point text.
        val nd = normalizeDegrees(ArcAngles.milsToDegrees(mils).toInt())
        if (nd % 90 == 0) {
            labelPaint.color = if (nd == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawText(UnitFormatter.toCompassPoint(nd.toFloat()), x, y + labelTextSize / 3, labelPaint)
        } else {
            val text = formatMils(mils)
            // A TextItem is built only on the first use of a given text and reused on later draws.
            val item = if (labelCache.containsKey(text)) {
                labelCache[text] as TextItem
            } else {
                val item = TextItem(context, text, textPaint.textSize, textPaint.color, Color.BLACK, HAlign.CENTER, VAlign.CENTER, unitSize)
                    .apply { shapeType = Anchor.BubbleShape.None }
                labelCache[text] = item
                item
            }
            item.draw(canvas, x, y + 3, 90f)
        }
    }

    private fun drawDegreeScale(canvas: Canvas) {
        // Seven main ticks, 30° apart from -90 to +90 relative to the heading, cover the full
        // width; minorOffset shifts their positions and majorOffset is added back for the label.
        var v = -90
        while (v <= 90) {
            drawDegreeTicks(canvas, v)

            val x = degreesToX(v - minorOffset)
            drawDegreeLabel(canvas, v + majorOffset, x, height / 2f)
            v += 30
        }
    }

    private fun drawMilScale(canvas: Canvas) {
        // Five main ticks, 800 mils apart from -1600 to +1600, span the same width as the degree
        // scale.
        var v = -1600
        while (v <= 1600) {
            drawMilTicks(canvas, v)

            val x = milsToX(v - minorOffset)
            drawMilLabel(canvas, v + majorOffset, x, height / 2f)
            v += 800
        }
    }

    private fun drawDegreeTicks(canvas: Canvas, mainTick: Int) {
        // Minor ticks fall at +10 and +20 after each main tick; those after +90 map past the right
        // edge.
        var v = mainTick + 10
        while (v < mainTick + 30) {
            val x = degreesToX(v - minorOffset)
            canvas.drawLine(x, 0f, x, minorTickSize, tickPaint)
            canvas.drawLine(x, height, x, height - minorTickSize, tickPaint)

            v += 10
        }
        val x = degreesToX(mainTick - minorOffset)
        // Main ticks are longer and use textPaint, which carries the dark color.
        canvas.drawLine(x, 0f, x, majorTickSize, textPaint)
        canvas.drawLine(x, height, x, height - majorTickSize, textPaint)
    }

    private fun drawMilTicks(canvas: Canvas, mainTick: Int) {
        // Three minor ticks, 200 mils apart, between main ticks.
        var v = mainTick + 200
        while (v < mainTick + 800) {
            val x = milsToX(v - minorOffset)
            canvas.drawLine(x, 0f, x, minorTickSize, tickPaint)
            canvas.drawLine(x, height, x, height - minorTickSize, tickPaint)

            v += 200
        }
        val x = milsToX(mainTick - minorOffset)
        canvas.drawLine(x, 0f, x, majorTickSize, textPaint)
        canvas.drawLine(x, height, x, height - majorTickSize, textPaint)
    }

    private fun formatMils(mil: Int): String {
        // Wraps into 0..6399; for example, -800 gives 5600 and 6400 gives 0. Only one 6400 is
        // added, so input must stay above -6400.
        val deg = if (mil < 0) mil + 6400 else mil % 6400
        val text = numberFormat.format(deg)

        return text
    }

    /**
     * Read the background drawable and the color values from the attributes
     * @param attrs
     */
    private fun applyAttributes(attrs: AttributeSet) {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.CompassScaleView)
        // Keeps the default drawable when the attribute is not set.
        backgroundDrawable = arr.getDrawable(R.styleable.CompassScaleView_backgroundDrawable) ?: backgroundDrawable
        lightColor = arr.getColor(R.styleable.CompassScaleView_lightColor, lightColor)
        darkColor = arr.getColor(R.styleable.CompassScaleView_darkColor, darkColor)
        arr.recycle()
    }

    /**
     * Adds 360 only once, so input must be at least -360; for example, -90 gives 270 and 390 gives
     * 30.
     */
    private fun normalizeDegrees(deg: Int): Int {
        return if (deg < 0)
            deg + 360
        else deg % 360
    }

    /**
     * Maps -90..90 degrees relative to the heading onto 0..width, so 0 lands at width / 2.
     */
    private fun degreesToX(deg: Int): Float {
        return (deg + 90) * (width / 180f)
    }

    private fun courseToX(deg: Float): Float {
        // Wraps course minus heading into -180..180. For example, course 10 and heading 350 give
        // -340, which becomes 20, so x = 110 * width / 180, right of centre.
        var diff = (deg - orientation) % 360f
        if (diff > 180f) diff -= 360f else if (diff < -180f) diff += 360f
        return (90 + diff) * (width / 180f)
    }

    /**
     * Maps -1600..1600 mils onto 0..width, so 3200 mils span the band just as 180° do in degree
     * mode.
     */
    private fun milsToX(mil: Int): Float {
        return (1600 + mil) * (width / 3200f)
    }

    override fun copyFrom(otherView: View) {
        // Copies only the heading, offsets and course state; size, paints and colors stay this
        // view's own.
        if (otherView !is CompassScaleView) return

        registerSensorListener = otherView.registerSensorListener
        orientation = otherView.orientation
        majorOffset = otherView.majorOffset
        minorOffset = otherView.minorOffset
        courseDegrees = otherView.courseDegrees
        showCourse = otherView.showCourse
    }

    /**
     * @see [View.onDraw]
     */
    override fun onDraw(canvas: Canvas) {
        // Recomputed on every draw, so a change of compass unit shows up without a new
        // orientation; any unit other than 10 selects mils.
        useMilScale = UnitFormatter.compassUnit != 10

        if (useMilScale)
            drawMilScale(canvas)
        else
            drawDegreeScale(canvas)

        // Top and bottom borders, plus the centre line that marks the current heading.
        canvas.drawLine(0f, 0f, width, 0f, tickPaint)
        canvas.drawLine(0f, height, width, height, tickPaint)
        val awidth2 = width / 2f
        canvas.drawLine(awidth2, 0f, awidth2, height, tickPaint)

        if (showCourse)
            drawCourseMarker(canvas)

        // Drawn after the scale and course marker, so the drawable lies over them.
        backgroundDrawable?.let {
            it.setBounds(0, 0, width.toInt(), height.toInt())
            it.draw(canvas)
        }

        if (showNorthMarker)
            drawNorthMarker(canvas)
    }

    /**
     * @see [View.onSizeChanged]
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        width = w.toFloat()
        height = h.toFloat()

        val min = min(w, h)

        val rsrc = resources
        val maxTextSize = rsrc.getDimension(R.dimen.compass_band_text_size_max)
        val minTextSize = rsrc.getDimension(R.dimen.compass_band_major_tick_size)

        // Text size is 20% of the smaller side, clamped between two dimensions; for example, a 600
        // × 60 band asks for 12 px before clamping.
        textPaint.textSize = min(maxTextSize, max(minTextSize, min * 0.2f))
        labelCache.clear()
        labelTextSize = max(rsrc.getDimension(R.dimen.compass_band_text_size_label_min), min * 0.4f)
        labelPaint.textSize = labelTextSize

        leftBound = -labelTextSize
        rightBound = width + labelTextSize

        // Labels are trimmed when the smaller side is under 150 unit sizes.
        trimLabels = min < unitSize * 150
    }

    override fun setCourseToDestination(bearing: Float) {
        showCourse = true
        courseDegrees = GeoUtils.geometry.toCourse(bearing)
    }

    override fun setOrientation(orientation: Orientation) {
        this.orientation = orientation.azimuth % 360f
        useMilScale = UnitFormatter.compassUnit != 10

        // split the heading into a tick-aligned part and the remainder
        if (useMilScale) {
            // Mil split example: 1000 mils gives minorOffset 200 and majorOffset 800.
            val mils = ArcAngles.degreesToMils(this.orientation).roundToInt()
            this.minorOffset = mils % 800
            this.majorOffset = (mils / 800) * 800
        } else {
            // Degree split example: a heading of 47.4 rounds to 47, giving minorOffset 17 and
            // majorOffset 30.
            val deg = this.orientation.roundToInt()
            this.minorOffset = deg % 30
            this.majorOffset = (deg / 30) * 30
        }
    }

    companion object
}
