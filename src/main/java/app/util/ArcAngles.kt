/*
 * Listens to the accelerometer and magnetometer, low-pass filters their readings and reports a
 * heading adjusted for display rotation, plus coarse accuracy changes, to a single listener. start
 * checks that both sensors exist, stores the listener and registers for both; stop clears the
 * listener and unregisters. Sensor callbacks update the shared gravity and geomagnetic arrays, and
 * a heading goes out only on magnetometer events after a rotation matrix is computed. The
 * companion converts degrees and NATO mils and maps accuracy codes to arc widths.
 */
package app.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager

/**
 * Coarse and precision arc-angles for compass usage.
 */
class ArcAngles(ctx: Context, private val sampleDelay: Int = SensorManager.SENSOR_DELAY_UI) : SensorEventListener {

    /**
     * For coarse compass-only use-case.
     */
    enum class CompassAccuracy(val degrees: Float) {
        /**
         * Values from an accuracy level of high.
         */
        High(60f),

        /**
         * Values from an accuracy level of medium.
         */
        Medium(180f),

        /**
         * Values from an accuracy level of low.
         */
        Low(360f)
    }

    /**
     * Callback for the compass values.
     */
    interface CompassListener {
        fun onCoarseChanged(bearingAngle: Int)
        fun onHeadingChanged(azimuthAngle: Float, accuracy: Int)
    }

    enum class StartResult {
        OK,
        NO_SENSOR
    }

    /**
     * Holding various units of a compass.
     */
    companion object CompassUnits {
        /**
         * Convert a given [accuracy] into a [CompassAccuracy] level.
         */
        fun levelFor(accuracy: Int): CompassAccuracy {
            // Any status other than high or medium, including unreliable, falls back to the full
            // 360-degree arc.
            return when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> CompassAccuracy.High
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> CompassAccuracy.Medium
                else -> CompassAccuracy.Low
            }
        }

        /**
         * A full circle is 6400 mils, so 90 degrees gives 90 / 360 * 6400 = 1600 mils.
         */
        fun degreesToMils(degrees: Float): Float {
            return (degrees.toDouble() / 360 * 6400).toFloat()
        }

        fun milsToDegrees(mils: Int): Float {
            return (mils.toDouble() / 6400 * 360).toFloat()
        }

        fun formatCompassUnit(ctx: Context, unitCode: Int, format: DistanceFormatter.Style = DistanceFormatter.Style.SHORT): String {
            // Unit code 10 selects degrees and 11 NATO mils; any other code yields an empty
            // string.
            return when (unitCode) {
                10 -> UnitFormatter.formatUnit(ctx, DistanceFormatter.ShareOption.DEGREES, format)
                11 -> UnitFormatter.formatUnit(ctx, DistanceFormatter.ShareOption.MILS_NATO_6400, format)
                else -> ""
            }
        }
    }

    private var listener: CompassListener? = null

    /**
     * Both start as unreliable until the system reports accuracy; onAccuracyChanged combines the
     * two so the lower one wins.
     */
    private var accuracyAccel = SensorManager.SENSOR_STATUS_UNRELIABLE
    private var accuracyMag = SensorManager.SENSOR_STATUS_UNRELIABLE

    // Compass stuff

    private val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val rotationMatrix = FloatArray(9)
    private val inclinationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    /**
     * Weight kept from the previous filtered value per sample; each new reading adds only 3
     * percent, e.g. from 0 a constant reading of 10 reaches 0.3 after one event.
     */
    private val smoothing = 0.97f
    /**
     * Holds the last value sent to onCoarseChanged, so repeated equal values are not reported
     * again.
     */
    private var lastBearing = -1
    private val display: Display = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    /**
     * Normalize a given [angle] based on the current display rotation.
     */
    private fun adjustForRotation(angle: Float): Float {
        // If reading the display rotation throws, the exception is logged and the method returns 0
        // for the whole angle.
        val rotationDegrees = try {
            rotationDegrees(display.rotation).toFloat()
        } catch (e: Exception) {
            LogUtil.logException(e)
            return 0f
        }
        // Example: azimuth 300 on a display at ROTATION_90 gives (300 + 90) % 360 = 30.
        return (angle + rotationDegrees) % 360f
    }

    /**
     * Returns the degrees to add/subtract for a determined display orientation.
     */
    private fun rotationDegrees(rotation: Int): Int {
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }


    /**
     * Register for sensor usage to start getting the updates.
     */
    fun start(l: CompassListener): StartResult {
        // Both sensors are required; without either one nothing is registered and the stored
        // listener is left unchanged.
        if (accelSensor == null || magSensor == null) {
            return StartResult.NO_SENSOR
        }

        listener = l
        sensorManager.registerListener(this, accelSensor, sampleDelay)
        sensorManager.registerListener(this, magSensor, sampleDelay)

        return StartResult.OK
    }

    /**
     * Acts only while a listener is set, so a second call does nothing; unregistering this
     * instance removes both sensors at once.
     */
    fun stop(l: CompassListener) {
        if (listener != null) {
            listener = null
            sensorManager.unregisterListener(this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> accuracyAccel = accuracy
            Sensor.TYPE_MAGNETIC_FIELD -> accuracyMag = accuracy
        }
        listener?.apply {
            // The lower of the two accuracy codes is reported, e.g. high accelerometer and medium
            // magnetometer report the medium code.
            val bearing1 = minValue(accuracyAccel, accuracyMag)
            if (bearing1 != lastBearing) {
                onCoarseChanged(bearing1)
                lastBearing = bearing1
            }
        }
    }

    private fun minValue(vararg values: Int): Int {
        var min = Int.MAX_VALUE
        for (v in values) min = if (v < min) v else min
        return min
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Exponential low-pass filter; both arrays start at zero, so early headings lag until
            // the filtered values settle.
            gravity[0] = (smoothing * gravity[0]) + ((1 - smoothing) * event.values[0])
            gravity[1] = (smoothing * gravity[1]) + ((1 - smoothing) * event.values[1])
            gravity[2] = (smoothing * gravity[2]) + ((1 - smoothing) * event.values[2])
        }
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic[0] = (smoothing * geomagnetic[0]) + ((1 - smoothing) * event.values[0])
            geomagnetic[1] = (smoothing * geomagnetic[1]) + ((1 - smoothing) * event.values[1])
            geomagnetic[2] = (smoothing * geomagnetic[2]) + ((1 - smoothing) * event.values[2])
        }

        // getRotationMatrix returns false when the gravity vector is too small, as at start-up or
        // in free fall, and then no heading is sent.
        val success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)
        if (success) {
            SensorManager.getOrientation(rotationMatrix, orientation)

            listener?.apply {
                val azimuthDegrees = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // Only magnetometer events publish a heading, although accelerometer events still
                // update the filter and matrix.
                if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    // The azimuth converted to degrees lies in -180..180; adding 360 and taking
                    // the remainder maps -90 to 270.
                    val transformedAzimuth = (azimuthDegrees + 360) % 360
                    val adjAzimuth = adjustForRotation(transformedAzimuth)
                    this.onHeadingChanged(adjAzimuth, event.accuracy)
                }
            }
        }
    }
}
