/*
 * Holds a latitude/longitude box as four mutable edges in degrees and computes on it: extents in
 * degrees, corner-to-corner distances through a lazily built DistanceCalculator, point and box
 * containment, intersection, growth by points or other boxes, and conversion to text and Android
 * Parcels. A box whose west edge is greater than its east edge is read as crossing the
 * antimeridian, and widthDegrees, contains and fromPointList account for that. The corner getters
 * write into GeoPoints passed by the caller, so the distance properties reuse four private scratch
 * points instead of allocating new ones. Most mutators return this so that calls can be chained.
 */
package geo

import android.os.Parcel
import android.os.Parcelable
import app.util.DistanceCalculator
import app.util.GeoUtils
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BoundingBox : Parcelable {
    var north: Double = 0.0
        private set
    var east: Double = 0.0
        private set
    var south: Double = 0.0
        private set
    var west: Double = 0.0
        private set
    /**
     * Scratch corners shared by maxWidth, maxHeight and diagonal; every read of those properties
     * overwrites them, so they only ever hold the corners from the latest call.
     */
    private val northWest = GeoPoint()
    private val northEast = GeoPoint()
    private val southWest = GeoPoint()
    private val southEast = GeoPoint()
    /**
     * Built on the first toString call and kept for the life of this box.
     */
    private val decimalFormat by lazy {
        createDecimalFormat()
    }
    /**
     * Built on the first read of a distance property; boxes that only use degree values never
     * create one.
     */
    private val geoCalculator by lazy {
        createGeoCalculator()
    }

    /**
     * The argument order is north, east, south, west. Nothing is checked, so out-of-range or
     * inverted edges are stored exactly as given.
     */
    constructor(latMax: Double, lonMax: Double, latMin: Double, lonMin: Double){
        this.west = lonMin
        this.north = latMax
        this.east = lonMax
        this.south = latMin
    }

    constructor(bbox: BoundingBox){
        this.west = bbox.west
        this.north = bbox.north
        this.east = bbox.east
        this.south = bbox.south
    }

    /**
     * North and west come from the first point, south and east from the second. Swapped arguments
     * give a box whose north edge lies below its south edge.
     */
    constructor(northWest: GeoPoint, southEast: GeoPoint){
        west = northWest.longitude;
        north = northWest.latitude;
        east = southEast.longitude;
        south = southEast.latitude;
    }

    constructor() : this(0.0, 0.0, 0.0, 0.0)

    /**
     * Reads north, south, west, east. This must stay in step with the order used by writeToParcel,
     * or the edges come back in the wrong slots.
     */
    private constructor(parcel: Parcel) : this(0.0, 0.0, 0.0, 0.0) {
        north = parcel.readDouble()
        south = parcel.readDouble()
        west = parcel.readDouble()
        east = parcel.readDouble()
    }

    /**
     * When the box crosses the antimeridian, 360 is added to east. For west 170 and east -170 this
     * gives |-170+360-170| = 20 instead of 340.
     */
    val widthDegrees: Double
        get() {
            return if (crossesAntimeridian()) abs(east + 360 - west) else abs(east - west)
        }

    val heightDegrees: Double
        get() = abs(north - south)

    /**
     * Measures the top and bottom edges and takes the larger, because the two parallels can differ
     * in length. The unit is whatever DistanceCalculator.ptDistance returns.
     */
    val maxWidth: Double
        get() {
            val nw = getNorthWestPoint(northWest)
            val ne = getNorthEasPoint(northEast)
            val sw = getSouthWestPoint(southWest)
            val se = getSouthEastPoint(southEast)
            return max(
                geoCalculator.ptDistance(nw, ne),
                geoCalculator.ptDistance(sw, se)
            )
        }

    /**
     * Measures the western and eastern sides and takes the longer of the two.
     */
    val maxHeight: Double
        get() {
            val nw = getNorthWestPoint(northWest)
            val ne = getNorthEasPoint(northEast)
            val sw = getSouthWestPoint(southWest)
            val se = getSouthEastPoint(southEast)
            return max(geoCalculator.ptDistance(nw, sw),
                       geoCalculator.ptDistance(ne, se))
        }

    /**
     * Diagonal from top left (northWest) to bottom right (southEast)
     */
    val diagonal: Double
        get() {
            val nw = getNorthWestPoint(northWest)
            val se = getSouthEastPoint(northEast)
            return geoCalculator.ptDistance(nw, se)
        }

    /**
     * Each corner getter overwrites the given GeoPoint and returns it. Only this one has a default
     * argument, and that default allocates a new point on every call.
     */
    fun getNorthEasPoint(reuse: GeoPoint = GeoPoint()): GeoPoint {
        reuse.setLatLon(north, east)
        return reuse
    }

    fun getNorthWestPoint(reuse: GeoPoint): GeoPoint {
        reuse.setLatLon(north, west)
        return reuse
    }

    fun getSouthEastPoint(reuse: GeoPoint): GeoPoint {
        return reuse.setLatLon(south, east)
    }

    fun getSouthWestPoint(reuse: GeoPoint): GeoPoint {
        reuse.setLatLon(south, west)
        return reuse
    }

    /**
     * Requires north > south and east > west strictly. A box of zero size, or any box crossing the
     * antimeridian (west > east), reports false.
     */
    val isValid: Boolean
        get() = north <= 90.0 && south >= -90.0 && east <= 180.0 && west >= -180.0 && north > south && east > west

    /**
     * Equal west and east edges count as not crossing.
     */
    fun crossesAntimeridian(): Boolean {
        return west > east
    }

    /**
     * Latitudes are clamped to ±90. Longitudes are folded with %, which keeps the sign of the
     * dividend: east 190 gives 190 % 360 = 190 > 180, so it becomes -170. A negative east or a
     * positive west is never changed here.
     */
    fun normalize(): BoundingBox {
        if (north > 90.0) {
            north = 90.0
        }
        if (south < -90.0) {
            south = -90.0
        }
        if (east % 360 > 180.0) {
            east = east % 360 - 360
        }
        if (west % 360 < -180.0) {
            west = west % 360 + 360
        }
        return this
    }

    /**
     * Parameters go north, east, south, west, the same order as the four-value constructor and
     * toSerialString.
     */
    fun setBounds(north: Double, east: Double, south: Double, west: Double) {
        this.north = north
        this.south = south
        this.west = west
        this.east = east
    }

    fun setFrom(bbox: BoundingBox) {
        this.north = bbox.north
        this.south = bbox.south
        this.west = bbox.west
        this.east = bbox.east
    }

    fun setWestSouth(w: Double, s: Double) {
        west = w
        south = s
    }

    fun setEastNorth(e: Double, n: Double) {
        east = e
        north = n
    }

    override fun toString(): String {
        return ("N:" + decimalFormat.format(north) + " - S:" + decimalFormat.format(south)
                + "; W:" + decimalFormat.format(west) + "- E:" + decimalFormat.format(east))
    }

    /**
     * The order north;east;south;west matches what parse reads back and the constructor it calls.
     */
    fun toSerialString(): String {
        return (java.lang.Double.toString(north)
                + ";" + east
                + ";" + south
                + ";" + west)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(south)
        dest.writeDouble(west)
        dest.writeDouble(east)
    }

    /**
     * Compares the four edges exactly with ==, so bounds that differ only by rounding are not
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is BoundingBox) {
            return equalsBounds(
                other
            )
        }
        return false
    }

    /**
     * The north edge is inclusive and the south edge exclusive. If the plain test fails,
     * antimeridian and wrapped-coordinate fallbacks are tried in turn.
     */
    fun contains(lat: Double, lon: Double): Boolean {
        return if (lat <= north && lat > south && lon >= west && lon <= east) {
            true
        }
        else {
            // when crossing datelines, second logic with wrapped longitude helps
            if (crossesAntimeridian()) {
                // Crossing case: a negative longitude is shifted by 360 and tested against west ..
                // east+360. For west 170, east -170 and lon -175 the shifted value is 185, which
                // lies in 170..190, so the result is true.
                if (lat <= north && lat > south && (if (lon < 0.0) 360.0 + lon else lon) >= west && (if (lon < 0.0) 360.0 + lon else lon) <= east + 360.0) {
                    return true
                }
            }
            // Wraps out-of-range inputs through GeoUtils, then repeats the plain test on the
            // wrapped values.
            val lat2 = GeoUtils.geometry.wrapLatitude(lat)
            val lon2 = GeoUtils.geometry.wrapLongitude(lon)

            // The last alternative covers boxes stored with west below -180 and a negative east.
            // For west -190, east -170 and lon2 175, the test 175 >= 170 && 175 <= 190 holds.
            val isWithinWorldBounds = lat2 <= north && lat2 > south && lon2 >= west && lon2 <= east

            // handle dateline crossing
            return isWithinWorldBounds || (west < -180 && east < 0 && lat2 <= north && lat2 > south
                    && lon2 >= 360.0 + west && lon2 <= east + 360.0)
        }
    }

    fun containsPoint(pd: CoordPair): Boolean {
        return contains(pd.latitude, pd.longitude)
    }

    /**
     * A plain edge-by-edge comparison with no antimeridian handling; a box with equal edges counts
     * as contained.
     */
    fun containsBox(bbox: BoundingBox): Boolean {
        return bbox.north <= north && bbox.south >= south && bbox.east <= east && bbox.west >= west
    }

    fun containsGPoint(gPoint: GeoPoint2): Boolean {
        return contains(gPoint.latitude, gPoint.longitude)
    }

    /**
     * Grows each edge only outward. Starting from empty() (all edges 0), extending to (10, 20)
     * gives N10 E20 S0 W0, so the origin stays inside the box.
     */
    fun extendTo(lat: Double, lon: Double): BoundingBox {
        setBounds(max(north, lat),
                  max(east, lon),
                  min(south, lat),
                  min(west, lon))
        return this
    }

    /**
     * A box with all four edges at 0 is treated as empty and takes b's bounds outright; a real
     * zero-size box at 0,0 cannot be told apart from that. Otherwise edges grow by min/max with no
     * antimeridian handling.
     */
    fun union(b: BoundingBox?): BoundingBox {
        if (b == null) {
            return this
        }
        if (south == 0.0 && north == 0.0 && east == 0.0 && west == 0.0) {
            setFrom(b)
            return this
        }
        south = min(south, b.south)
        west = min(west, b.west)
        north = max(north, b.north)
        east = max(east, b.east)
        return this
    }

    /**
     * Grows this box to cover bbox only when intersects holds; otherwise both boxes are left
     * unchanged.
     */
    fun mergeIfOverlaps(bbox: BoundingBox): Boolean {
        return if (intersects(bbox)) {
            expandToInclude(this, bbox)
            true
        }
        else {
            false
        }
    }

    /**
     * The comparisons are strict, so boxes that touch only along an edge do not intersect.
     */
    fun intersects(bbox: BoundingBox): Boolean {
        return west < bbox.east && bbox.west < east && north > bbox.south && bbox.north > south
    }

    fun equalsBounds(o: BoundingBox?): Boolean {
        if (o == null) {
            return false
        }

        return north == o.north && south == o.south && east == o.east && west == o.west
    }

    /** Takes the bounds of [other]. */
    fun set(other: BoundingBox): BoundingBox = apply { setBounds(other.north, other.east, other.south, other.west) }

    /** Sets the box to the single point [p]. */
    fun setFromPoint(p: GeoPoint2): BoundingBox {
        setBounds(p.latitude, p.longitude, p.latitude, p.longitude)
        return this
    }

    /**
     * For N10 S0 W170 E-170 (crossing), the width is 20, so lon = 170+10 = 180 and lat = 5; 180 is
     * not above 180, so it is not wrapped.
     */
    fun getCenter(reuse: GeoPoint = GeoPoint()): GeoPoint {
        pointAt(0.5f, 0.5f, reuse)
        return reuse
    }

    /**
     * Get a point within the bounds of the bounding box
     *
     * @param fx the proportion of the longitudinal extent
     * @param fy the proportion of the latitudinal extent
     * @param reuse if non-null, will be used to place the result in to save an allocation
     * @return a point within the bounding box
     */
    fun pointAt(
        fx: Float, fy: Float, reuse: GeoPoint?
    ): GeoPoint {
        // fy is measured downward from north and fx eastward from west. Fractions outside 0..1
        // give points outside the box, which are then wrapped onto the globe.
        val p = reuse ?: GeoPoint()
        var lat = north - heightDegrees * fy
        var lon = west + widthDegrees * fx

        // wrap to globe, max/min
        while (lat > 90.0) {
            // Latitude is shifted by 180 rather than mirrored at the pole, and longitude is
            // shifted by 360.
            lat -= 180.0
        }
        while (lat < -90.0) {
            lat += 180.0
        }
        while (lon > 180.0) {
            lon -= 360.0
        }
        while (lon < -180.0) {
            lon += 360.0
        }
        p.setLatLon(lat, lon)
        return p
    }

    /**
     * Grows l in place so it covers l1; mergeIfOverlaps always passes this as l.
     */
    private fun expandToInclude(l: BoundingBox, l1: BoundingBox) {
        if (l.west > l1.west) {
            l.west = l1.west
        }
        if (l.north < l1.north) {
            l.north = l1.north
        }
        if (l.east < l1.east) {
            l.east = l1.east
        }
        if (l.south > l1.south) {
            l.south = l1.south
        }
    }

    companion object {
        /**
         * world() hands out this shared instance itself, while createDefault returns a copy.
         * Mutating the result of world() changes WORLD for every caller.
         */
        val WORLD = BoundingBox(85.06, 180.0, -85.06, -180.0)

        @JvmField
        val CREATOR: Parcelable.Creator<BoundingBox> = object : Parcelable.Creator<BoundingBox> {
            override fun createFromParcel(parcel: Parcel): BoundingBox {
                return BoundingBox(parcel)
            }

            override fun newArray(size: Int): Array<BoundingBox?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The extremes start from Int sentinels, so an empty list yields a box with north at
         * Int.MIN_VALUE and south at Int.MAX_VALUE. Once any consecutive pair crosses the
         * dateline, per GeoUtils, east and west swap: longitudes 170 and -170 give west 170 and
         * east -170.
         */
        fun fromPointList(gPoints: List<GeoPoint2>): BoundingBox {
            var maxLat = Integer.MIN_VALUE.toDouble()
            var maxLon = Integer.MIN_VALUE.toDouble()
            var minLat = Integer.MAX_VALUE.toDouble()
            var minLon = Integer.MAX_VALUE.toDouble()
            var crossesDateline = false
            var lastPoint: GeoPoint2? = null
            for (point in gPoints) {
                if (!crossesDateline && lastPoint != null) {
                    crossesDateline = GeoUtils.geometry.crossesDateline(lastPoint, point)
                }
                val lat = point.latitude
                val lon = point.longitude
                minLat = min(minLat, lat)
                minLon = min(minLon, lon)
                maxLat = max(maxLat, lat)
                maxLon = max(maxLon, lon)
                lastPoint = point
            }
            val east = if (crossesDateline) minLon else maxLon
            val west = if (crossesDateline) maxLon else minLon
            return BoundingBox(maxLat, east, minLat, west)
        }

        fun fromPoints(vararg points: GeoPoint2): BoundingBox {
            return fromPointList(
                listOf(
                    *points
                ))
        }

        fun parse(serializedString: String?): BoundingBox? {
            if (serializedString == null) {
                throw IllegalArgumentException()
            }
            val data = serializedString.split(";")
            if (data.size < 4) {
                throw IllegalArgumentException()
            }
            val north = data[0].toDouble()
            val east = data[1].toDouble()
            val south = data[2].toDouble()
            val west = data[3].toDouble()
            return BoundingBox(north, east, south, west)
        }

        /** A new box covering the world (bounds of a layer until set). */
        fun createDefault(): BoundingBox = BoundingBox(WORLD)

        /** A new box with all bounds 0. */
        fun empty(): BoundingBox = BoundingBox()

        fun world(): BoundingBox {
            return WORLD
        }

        private fun createDecimalFormat(): DecimalFormat {
            // Prints at most three fraction digits without trailing zeros, using the default
            // locale's decimal separator.
            return DecimalFormat("###.###")
        }

        private fun createGeoCalculator(): DistanceCalculator {
            return DistanceCalculator()
        }
    }
}
