/*
 * Computes the distance between two latitude/longitude points, and the point reached from a start
 * after a given distance and bearing. It has three subclasses: Android Location, a spherical
 * haversine model and Vincenty's ellipsoid formulas. distanceBetween and destinationFrom only
 * unpack GeoPoint2 coordinates into the abstract computeDistance and computeDestination.
 * Destinations are written into a GeoPoint the caller supplies, which is then returned. Ellipsoid
 * holds axis and flattening values. Its wgs84 instance feeds the Vincenty direct solution, while
 * the Vincenty inverse solution uses its own hard-coded WGS84 constants.
 */
package app.util

import android.location.Location
import geo.GeoPoint
import geo.GeoPoint2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

abstract class DistanceCalculator2 {
  /**
   * Distance in meters between two points given in degrees; the haversine and Vincenty subclasses
   * both work in meters, and Location.distanceTo reports meters.
   */
  abstract fun computeDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double

  /**
   * Point reached from (lat1, lon1) in degrees after dist meters along bearing degrees clockwise
   * from north; implementations store the result in reuse and return that same object.
   */
  abstract fun computeDestination(
    lat1: Double,
    lon1: Double,
    dist: Double,
    bearing: Double,
    reuse: GeoPoint
  ): GeoPoint

  fun distanceBetween(start: GeoPoint2, end: GeoPoint2): Double {
    return computeDistance(start.latitude, start.longitude, end.latitude, end.longitude)
  }

  fun destinationFrom(start: GeoPoint2, dist: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
    return computeDestination(start.latitude, start.longitude, dist, bearing, reuse)
  }

  class LocationDistance : DistanceCalculator2() {
    /**
     * Both Location objects are overwritten by every computeDistance call, so calls on one
     * instance must not overlap across threads.
     */
    private val source = Location("")
    private val destination = Location("")

    override fun computeDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
      source.latitude = lat1
      source.longitude = lon1
      destination.latitude = lat2
      destination.longitude = lon2
      // distanceTo yields meters as a Float, widened here to Double.
      return source.distanceTo(destination).toDouble()
    }

    override fun computeDestination(lat1: Double, lon1: Double, dist: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
      TODO("not implemented")
    }
  }

  class HaversineDistance : DistanceCalculator2() {

    /**
     * Haversine distance on a sphere of radius earthRadius meters. The abs calls do not change the
     * result, because each difference only enters through a squared sine. Example: (0, 0) to (0,
     * 1) gives dLng ≈ 0.0174533 rad and a = sin²(0.0087266) ≈ 7.615e-5. Then c ≈ 0.0174533, so the
     * result is about 111,320 m.
     */
    override fun computeDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
      val earthRadius = 6378140.0
      val dLng = Math.toRadians(abs(lon2 - lon1))
      val lat1rad = Math.toRadians(lat1)
      val lat2rad = Math.toRadians(lat2)
      val latDiff = Math.toRadians(abs(lat2 - lat1))
      val sinHalfLat = sin(latDiff / 2)
      val a = sinHalfLat * sinHalfLat + cos(lat1rad) * cos(lat2rad) * sin(dLng / 2) * sin(dLng / 2)
      val c = 2 * atan2(sqrt(a), sqrt(1 - a))
      return c * earthRadius
    }

    /**
     * Spherical destination formula, where angularDist is the arc in radians. Example: from (0, 0)
     * with bearing 90 and 111,320 m, angularDist ≈ 0.0174533, destLatRad is 0 and destLonRad ≈
     * 0.0174533, so the result is about (0, 1). Longitude is not wrapped, so a path across the
     * antimeridian can yield values beyond ±180.
     */
    override fun computeDestination(lat1: Double, lon1: Double, dist: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
      val earthRadius = 6378140.0
      val lat1rad = Math.toRadians(lat1)
      val lon1rad = Math.toRadians(lon1)
      val bearingRad = Math.toRadians(bearing)
      val angularDist = dist / earthRadius

      val destLatRad = asin(sin(lat1rad) * cos(angularDist) + cos(lat1rad) * sin(angularDist) * cos(bearingRad))
      val destLonRad = lon1rad + atan2(sin(bearingRad) * sin(angularDist) * cos(lat1rad), cos(angularDist) - sin(lat1rad) * sin(destLatRad))

      reuse.setLatLon(Math.toDegrees(destLatRad), Math.toDegrees(destLonRad))
      return reuse
    }
  }

  /**
   * Vincenty's formulae on an ellipsoid.
   */
  class VincentyDistance : DistanceCalculator2() {

    /**
     * Direct solution of geodesy problem
     */
    private fun applyVincentyDirect(
      ellipsoid: Ellipsoid,
      startLat: Double,
      startLon: Double,
      startDirectionDeg: Double,
      distanceMeters: Double,
      result: GeoPoint
    ) {
      // The reduced latitude U1 comes from tan U1 = (1 - f) tan phi1, and sigma1 from U1 and the
      // start azimuth. uSq comes from cos²α and the two axes. Together these fix the series
      // coefficients k1 and k2 before the iteration starts.
      val a = ellipsoid.semiMajorAxis
      val b = ellipsoid.semiMinorAxis
      val bb = b * b
      val f = ellipsoid.flattening

      val phi1 = Math.toRadians(startLat)
      val alpha1 = Math.toRadians(startDirectionDeg)

      val cosAlpha1 = cos(alpha1)
      val sinAlpha1 = sin(alpha1)

      val tanU1 = (1.0 - f) * tan(phi1)
      val cosU1 = 1.0 / sqrt(1.0 + tanU1 * tanU1)
      val sinU1 = tanU1 * cosU1

      /*
      sigma1: angular distance on the sphere from the equator to P1
      */
      val sigma1 = atan2(tanU1, cosAlpha1)
      // sinAlpha is the sine of the geodesic's azimuth at the equator, which is the same for every
      // point on the line.
      val sinAlpha = cosU1 * sinAlpha1
      val cosSqAlpha = 1.0 - sinAlpha * sinAlpha
      val uSq = cosSqAlpha * (a * a - bb) / bb

      // k1 scales the ellipsoid arc as b · k1 · sigma, and k2 drives the sigma correction inside
      // the loop.
      val aq = 16384.0
      val k1 = 1.0 + uSq / aq * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))

      val bq = 1024
      val k2 = (uSq / bq) * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))

      // The first guess treats the line as a sphere arc: the distance divided by b · k1.
      var sigma = distanceMeters / (b * k1)

      /*
      sigmaP: sigma of the previous iteration
      sigmaM: angular distance from the equator to the midpoint of the line
      */
      var sigmaP = 0.0
      var cosSigmaM = 0.0
      var sinSigma = 0.0
      var cosSigma = 0.0

      // Each pass evaluates the midpoint terms at the current sigma and then recomputes sigma. The
      // loop stops only when two successive sigma values differ by less than 1e-13 radians.
      while (true) {
        cosSigmaM = cos(2.0 * sigma1 + sigma)
        val cosSqSigmaM = cosSigmaM * cosSigmaM

        sinSigma = sin(sigma)
        cosSigma = cos(sigma)

        val mult1 = cosSigma * (-1.0 + 2.0 * cosSqSigmaM)

        val mult2 = (k2 / 6.0) * cosSigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cosSqSigmaM)

        sigmaP = sigma

        sigma = (distanceMeters / (b * k1)) + k2 * sinSigma * (cosSigmaM + (k2 / 4.0) * (mult1 - mult2))

        if (abs(sigma - sigmaP) < 1e-13) {
          break
        }
      }

      // The loop's trig values belong to the sigma before its last update, so they are recomputed
      // from the final sigma before the end point is derived.
      cosSigmaM = cos(2.0 * sigma1 + sigma)
      sinSigma = sin(sigma)
      cosSigma = cos(sigma)

      val sinU1SinSigma = sinU1 * sinSigma
      val cosU1CosSigma = cosU1 * cosSigma

      /*
      Latitude of the destination point
      */
      val phi2 = atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1.0 - f) * sqrt(sinAlpha * sinAlpha + (sinU1SinSigma - cosU1CosSigma * cosAlpha1).pow(2.0)))

      // lambda is the longitude difference on the auxiliary sphere; bigC and the correction below
      // turn it into bigL, the longitude difference on the ellipsoid.
      val lambda = atan2(sinSigma * sinAlpha1, cosU1CosSigma - sinU1SinSigma * cosAlpha1)

      val bigC = (f / 16.0) * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha))

      val bigL = lambda - (1.0 - bigC) * f * sinAlpha * (sigma + bigC * sinSigma * (cosSigmaM + bigC * cosSigma * (-1.0 + 2.0 * cosSigmaM * cosSigmaM)))

      // final bearing at the destination point
      val alpha2 = atan2(sinAlpha, (-sinU1SinSigma + cosU1CosSigma * cosAlpha1))

      val endLat = Math.toDegrees(phi2)
      // bigL is added to startLon without wrapping, so endLon may fall outside -180..180. Latitude
      // comes from atan2 with a non-negative second argument, so it stays within ±90.
      val endLon = startLon + Math.toDegrees(bigL)

      // Use existing GeoPoint
      result.putTag("endBearing", Math.toDegrees(alpha2).toString())
      // result is the caller's reuse object and receives both the tag and the new coordinates;
      // nothing is returned here, so computeDestination returns reuse itself.
      result.setLatLon(endLat, endLon)
    }

    /**
     * Solves the inverse problem: distance and bearings between two points on the WGS84 ellipsoid.
     */
    fun solveInverse(
      startLat: Double,
      startLon: Double, 
      endLat: Double, 
      endLon: Double
    ): VincentyResult {
      // The inverse solution hard-codes flattening and b here instead of reading them from
      // Ellipsoid. lambda starts as the plain longitude difference and is refined until it changes
      // by at most 1e-12 rad, for at most 100 passes.
      val epsilon = 1e-12
      // WGS84 flattening
      val flattening = 0.0033528106647474805
      val l = Math.toRadians(endLon) - Math.toRadians(startLon)

      val tanU1 = (1 - flattening) * tan(Math.toRadians(startLat))
      val cosU1 = 1 / sqrt(tanU1 * tanU1 + 1)
      val sinU1 = tanU1 * cosU1
      val tanU2 = (1 - flattening) * tan(Math.toRadians(endLat))
      val cosU2 = 1 / sqrt(tanU2 * tanU2 + 1)
      val sinU2 = tanU2 * cosU2

      var lambda = l
      var lambdaP = 0.0
      var iterLimit = 100
      var cosSqAlpha = 0.0
      var sinSigma = 0.0
      var sinLambda = 0.0
      var cosLambda = 0.0
      var cosSigma = 0.0
      var sigma = 0.0
      var cos2SigmaM = 0.0
      var esq2 = 0.0

      while (true) {
        sinLambda = sin(lambda)
        cosLambda = cos(lambda)

        val sinSqSigma = (cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)

        sinSigma = sqrt(sinSqSigma)

        // A zero sinSigma, as for two identical points, ends the method at once with distance 0
        // and both bearings 0.
        if (sinSigma == 0.0) {
          return VincentyResult(0.0, 0.0, 0.0)
        }

        cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda

        sigma = atan2(sinSigma, cosSigma)

        val sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma

        cosSqAlpha = 1.0 - sinAlpha * sinAlpha

        // For two points on the equator, cosSqAlpha and both sinU values are 0, so this becomes
        // 0/0 = NaN; the check below replaces that with 0.
        cos2SigmaM = cosSigma - 2.0 * sinU1 * sinU2 / cosSqAlpha

        if (cos2SigmaM.isNaN()) {
          cos2SigmaM = 0.0
        }

        val cSq = (flattening / 16.0) * cosSqAlpha

        val bigC = cSq * (4 + flattening * (4 - 3 * cosSqAlpha))

        lambdaP = lambda
        esq2 = -1 + 2 * cos2SigmaM * cos2SigmaM

        val oneMinusBigC = (1 - bigC)
        val bigL = Math.toRadians(endLon) - Math.toRadians(startLon)

        lambda = (bigL + oneMinusBigC * flattening * sinAlpha * (sigma + bigC * sinSigma * (cos2SigmaM + bigC * cosSigma * esq2)))


        // The decrement runs only while the values have not yet converged. So iterLimit reaches 0
        // only after 100 unconverged passes, which the check below turns into an
        // IllegalStateException.
        if (!(abs(lambda - lambdaP) > epsilon && --iterLimit > 0)) {
          break
        }
      }

      if (iterLimit == 0) {
        throw IllegalStateException("Formula failed to converge")
      }

      // Semi-minor axis
      val b = 6356752.314245

      // u² = cos²α (a² - b²) / b²
      val k1 = cosSqAlpha * 2.7233160610984375E11 / 4.040829998465916E13

      // Here k1 holds uSq. k2, and the series inside distance, match k2 and k1 of
      // applyVincentyDirect. The distance is b times that series times (sigma minus deltaSigma).
      val k2 = k1 / 1024 * (256 + k1 * (-128 + k1 * (74 - 47 * k1)))

      val deltaSigma = k2 * sinSigma * (cos2SigmaM + k2 / 4 * (cosSigma * esq2 - k2 / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)))

      val distance = b * (1 + k1 / 16384 * (4096 + k1 * (-768 + k1 * (320 - 175 * k1)))) * (sigma - deltaSigma)

      val bearingRadians: Double = atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda)

      // Bearings normalized to [0, 2π)
      val startBearing = (atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) + 2.0 * PI) % (2.0 * PI)
      val finalBearingEnd = (bearingRadians + 2.0 * PI) % (2.0 * PI)

      // distance is in meters, and both bearings are in degrees: initialBearing at the start
      // point, finalBearing at the end point.
      return VincentyResult(distance, Math.toDegrees(startBearing), Math.toDegrees(finalBearingEnd))
    }

    fun solveInverseOf(start: GeoPoint2, end: GeoPoint2): VincentyResult =
        solveInverse(
            startLat = start.latitude,
            startLon = start.longitude,
            endLat = end.latitude,
            endLon = end.longitude
        )

    /**
     * Distance and bearing metrics
     */
    class VincentyResult(val distance: Double, val initialBearing: Double, val finalBearing: Double)

    /**
     * Only the distance is kept; the IllegalStateException for a non-converging case passes
     * through to the caller.
     */
    override fun computeDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        solveInverse(lat1, lon1, lat2, lon2).distance

    override fun computeDestination(lat1: Double, lon1: Double, dist: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
      // Only the direct solution reads its axes and flattening from an Ellipsoid, here the shared
      // wgs84 instance.
      applyVincentyDirect(Ellipsoid.wgs84, lat1, lon1, bearing, dist, reuse)
      return reuse
    }

  }


  /**
   * Axes in meters plus flattening; applyVincentyDirect reads semiMajorAxis, semiMinorAxis and
   * flattening.
   */
  class Ellipsoid(
    semiMajor: Double, // equitorial radius, sea-level
    semiMinor: Double, // polar radius
    flattening: Double,
    inverseFlattening: Double
  ) {
    val semiMajorAxis = semiMajor
    val semiMinorAxis = semiMinor
    val flattening = flattening
    private val inverseFlattening = inverseFlattening

    /**
     * Provides a factory for creating [Ellipsoid] instances from the semi-major axis and the inverse flattening.
     */
    companion object EllipsoidFactory {
      /**
       * Derives the rest from the semi-major axis a and 1/f: flattening = 1/inverseFlattening and
       * semiMinor = a(1 - f). For wgs84 this gives f ≈ 0.0033528 and semiMinor ≈ 6,356,752.3 m.
       */
      fun create(semiMajor: Double, inverseFlattening: Double) =
          Ellipsoid(
              semiMajor = semiMajor,
              semiMinor = semiMajor * (1.0 - 1.0 / inverseFlattening),
              flattening = 1.0 / inverseFlattening,
              inverseFlattening = inverseFlattening
          )

      val wgs84 =
          create(
              semiMajor = 6378137.0,
              inverseFlattening = 298.257223563
          )
    }
  }
}
