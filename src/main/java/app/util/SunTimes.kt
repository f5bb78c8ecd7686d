package app.util

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Calculate sunset and sunrise times for a given location
 */
class SunTimes(
    /**
     * latitude in degrees
     */
    private val latitude: Double,
    /**
     * longitude in degrees
     */
    private val longitude: Double
) {
    private var sunriseDate: Date? = null
    private var sunsetDate: Date? = null
    private var sunsetHours = 0.0
    private var sunriseHours = 0.0
    private var latitudeRad = 0.0

    private val timeFormat = SimpleDateFormat("HH:mm")

    constructor(loc: Location) : this(loc.latitude, loc.longitude)

    init {
        computeSunTimes()
    }

    private fun computeSunTimes() {
        val calendar = Calendar.getInstance()
        // get the offset of the default timezone from UTC in hours
        val timezoneOffset =
            TimeZone.getDefault().getOffset(calendar.time.time) / 3600000.0
        // get the day of the year
        val dayOfYear = calendar[Calendar.DAY_OF_YEAR].toDouble()

        // calculate the various values needed for the conversion
        latitudeRad = latitude * (Math.PI / 180.0)

        sunriseHours = sunriseTime(dayOfYear)
        sunsetHours = sunsetTime(dayOfYear)

        // convert the results from local solar time into the local clock time
        sunriseHours -= longitude / 15.0
        sunriseHours += timezoneOffset
        sunsetHours -= longitude / 15.0
        sunsetHours += timezoneOffset
    }

    /**
     * Get the date/time of sunrise
     * @return Date
     */
    private fun getSunrise(): Date {
        if (sunriseDate == null) {
            val res = Calendar.getInstance()
            val rH = floor(sunriseHours).toInt()
            res[Calendar.HOUR_OF_DAY] = rH
            res[Calendar.MINUTE] = ((sunriseHours - rH) * 60).toInt()
            sunriseDate = res.time
        }
        return sunriseDate!!
    }

    /**
     * Get the date/time of sunset
     * @return Date
     */
    private fun getSunset(): Date {
        if (sunsetDate == null) {
            val res = Calendar.getInstance()
            val sH = floor(sunsetHours).toInt()
            res[Calendar.HOUR_OF_DAY] = sH
            res[Calendar.MINUTE] = ((sunsetHours - sH) * 60).toInt()
            sunsetDate = res.time
        }
        return sunsetDate!!
    }

    /**
     * @param DOY day of the year
     * @return sun declination in radians
     */
    private fun sunDeclination(DOY: Double): Double {
        return 0.409526325277017 * sin(0.0169060504029192 * (DOY - 80.0856919827619))
    }

    /**
     * @param DOY day of the year
     * @return sunrise in hours
     */
    private fun sunriseTime(DOY: Double): Double {
        return 12 - hourAngle(sunDeclination(DOY)) - equationOfTime(DOY)
    }

    /**
     * @param DOY day of the year
     * @return sunset in hours
     */
    private fun sunsetTime(DOY: Double): Double {
        return 12 + hourAngle(sunDeclination(DOY)) - equationOfTime(DOY)
    }

    /**
     * Hour angle in hours
     *
     * @param declination sun declination in radians
     * @return the hour angle in hours
     */
    private fun hourAngle(declination: Double): Double {
        // altitude of the sun at sunrise/sunset (-50 arc minutes), in radians
        val solarDip = -0.01454441043328608

        // approximate mathematical formula
        val hourAngle = acos(
            (sin(solarDip) - sin(latitudeRad) * sin(declination)) /
                    (cos(latitudeRad) * cos(declination))
        )

        // convert to hours
        return 12 * hourAngle / Math.PI
    }

    /**
     * Equation of time -- approximate solar time changes throughout the year
     * due to eccentricities of the Earth's orbit.
     * Returns "equation of time" value in hours
     *
     * @param DOY day of the year
     * @return "equation of time" in hours
     */
    private fun equationOfTime(DOY: Double): Double {
        return sin(0.0336997028793971 * DOY + 0.465419984181394) * -0.170869921174742 -
                sin(DOY * 0.0178674832556871 - 0.167936777524864) * 0.129890681040717
    }

    /**
     * @return a formatted [String] containing the sunset time
     */
    fun formatSunset(): String {
        return timeFormat.format(getSunset())
    }

    /**
     * @return a formatted [String] containing the sunrise time
     */
    fun formatSunrise(): String {
        return timeFormat.format(getSunrise())
    }

    companion object
}
