package com.miberen.mapapp

import android.content.Context
import app.res.CommonStrings
import app.res.ids.CrsStrings
import app.util.ErrorLog
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * Implements point transformations between WGS84 and the supported CRSs defined by proj4 strings.
 * The transformations are done with proj4j; some CRSs are handed to [transformNative], which
 * subclasses may implement.
 */
open class Proj4Transformer protected constructor() {

    companion object {
        @get:JvmName("instanceValue")
        val instance: Proj4Transformer by lazy { Proj4Transformer() }

        fun getInstanceLazy(): Proj4Transformer = instance

        fun getInstance(): Proj4Transformer = instance

        private val transformFactory = CoordinateTransformFactory()

        private val crsFactory = CRSFactory()

        fun parseEpsgCode(epsgCode: String): Int? {
            return when (epsgCode) {
                "2180" -> 2180
                "2193" -> 2193
                "2263" -> 2263
                "3006" -> 3006
                "3347" -> 3347
                "3348" -> 3348
                "3395" -> 3395
                "4267" -> 4267
                "4269" -> 4269
                "4283" -> 4283
                "4326" -> 4326
                "4647" -> 4647
                "25830" -> 25830
                "25831" -> 25831
                "25832" -> 25832
                "25833" -> 25833
                "28992" -> 28992
                "32118" -> 32118
                else -> null
            }
        }

        fun isWebMercatorCode(pType: Int): Boolean {
            return when (pType) {
                3785, 3857, 41001, 54004, 102113, 900913 -> true
                else -> false
            }
        }
    }

    private val transformCache = HashMap<Int, CoordinateTransform>()

    private val srcCoord = ProjCoordinate()
    private val dstCoord = ProjCoordinate()

    private fun createTransform(
        transformId: Int,
        toSpec: String,
        cache: Boolean,
        invert: Boolean
    ): CoordinateTransform? {
        try {
            val crsWgs84 = crsFactory.createFromParameters(
                "WGS84",
                "+proj=longlat +ellps=WGS84 +datum=WGS84"
            )
            val crsTo = parseCrs(toSpec)
            val ctTo2Wgs84 =
                if (invert) transformFactory.createTransform(crsTo, crsWgs84) else transformFactory.createTransform(
                    crsWgs84,
                    crsTo
                )

            if (cache) {
                transformCache[transformId] = ctTo2Wgs84
            }
            return ctTo2Wgs84
        } catch (e: Exception) {
            // Failed to create coordinate reference system or coordinate transform
            ErrorLog.logException(e)
        }
        return null
    }

    private fun parseCrs(toSpec: String): CoordinateReferenceSystem {
        return when {
            (toSpec.indexOf("+") >= 0 || toSpec.indexOf("=") >= 0) -> crsFactory.createFromParameters(
                "Anon",
                toSpec
            )
            else -> crsFactory.createFromName(toSpec)
        }
    }

    private fun getTransform(pType: Int, inverted: Boolean): CoordinateTransform? {
        val tid = if (inverted) {
            -pType
        } else {
            pType
        }

        return when {
            transformCache.containsKey(tid) -> transformCache[tid]
            else -> {
                val proj4Str = getProj4String(pType)
                if (proj4Str != null) {
                    createTransform(tid, proj4Str, true, inverted)
                } else {
                    null
                }
            }
        }
    }

    private fun getDatumName(ptype: Int): String? {
        return when (ptype) {
            84 -> "WGS84"
            0 -> null
            27 -> "NAD27"
            83 -> "NAD83"
            else -> null
        }
    }

    private fun getUnits(proj4Str: String?): String? {
        return extractParam(proj4Str, "+units=")
    }

    private fun extractParam(s: String?, searchStr: String?): String? {
        if (s == null || searchStr == null) return null

        var start = s.indexOf(searchStr)
        if (start == -1) return null

        start += searchStr.length
        var end = s.indexOf(' ', start)
        if (end == -1) {
            end = s.length
        }
        return s.substring(start, end)
    }

    /**
     * Get the datum id of the pType (84, 27, 83 or 0)
     */
    fun getDatumId(ptype: Int): Int {
        val proj4Str = getProj4String(ptype) ?: return 0
        return parseDatumCode(proj4Str)
    }

    fun parseDatumCode(proj4String: String): Int {
        val idx = proj4String.indexOf("+datum=")
        if (idx == -1) return 0
        val endIdx = proj4String.indexOf(' ', idx + 1)

        val datumStr = if (endIdx == -1) proj4String.substring(idx + 7) else proj4String.substring(
            idx + 7,
            endIdx
        )
        return when {
            "wgs84".equals(datumStr?.trim()?.toString(), true) -> 84
            "nad27".equals(datumStr?.trim()?.toString(), true) -> 27
            "nad83".equals(datumStr?.trim()?.toString(), true) -> 83
            else -> 0
        }
    }

    fun getDatumNameForCode(ptype: Int): String? {
        return getDatumName(ptype) ?: getDatumName(getDatumId(ptype))
    }

    /**
     * Get the string representation of a CRS id.
     *
     * @param ptype the CRS id to convert into a string
     * @return the string representation of the input 'ptype', or null for 100000
     */
    fun codeToString(ptype: Int): String? {
        if (ptype == 100000) {
            return null
        }
        return ptype.toString()
    }

    /**
     * Get i18n enabled string-descriptions for the used CRS.
     *
     * @param ctx the context
     * @param ptype the CRS id
     * @return the description for the CRS id
     */
    fun getCrsDescription(ctx: Context, ptype: Int): String {
        return when (ptype) {
            2180 -> ctx.getString(CrsStrings.epsg_2180)
            2193 -> ctx.getString(CrsStrings.epsg_2193)
            2263 -> ctx.getString(CrsStrings.epsg_2263)
            3006 -> ctx.getString(CrsStrings.epsg_3006)
            3347 -> ctx.getString(CrsStrings.epsg_3347)
            3348 -> ctx.getString(CrsStrings.epsg_3348)
            3395 -> ctx.getString(CrsStrings.epsg_3395)
            3857 -> "3857"
            3978 -> ctx.getString(CrsStrings.epsg_3978)
            4267 -> "EPSG:4267"
            4269 -> "EPSG:4269"
            4283 -> "EPSG:4283"
            4326 -> ctx.getString(CrsStrings.epsg_4326)
            25830 -> ctx.getString(CrsStrings.epsg_25830)
            25831 -> ctx.getString(CrsStrings.epsg_25831)
            25832 -> ctx.getString(CrsStrings.epsg_25832)
            25833 -> ctx.getString(CrsStrings.epsg_25833)
            27700 -> "OS National Grid Reference"
            28992 -> "Amersfoort / RD New"
            32118 -> ctx.getString(CrsStrings.epsg_32118)
            100000 -> ctx.getString(CrsStrings.crs_100000)
            else -> ctx.getString(CommonStrings.uncommitted_crs_s)
        }
    }

    fun getProj4String(pType: Int): String? {
        val proj4Str = when (pType) {
            2180 -> "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2193 -> "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2263 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs"
            3006 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            3347 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3348 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs"
            3395 -> "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs"
            3857 -> "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs"
            3978 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=49 +lon_0=-95 +x_0=0 +y_0=0 +datum=NAD83 +units=m +no_defs"
            4267 -> "+proj=longlat +datum=NAD27 +no_defs"
            4269 -> "+proj=longlat +datum=NAD83 +no_defs"
            4283 -> "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs"
            4326 -> "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
            4647 -> "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25830 -> "+proj=utm +zone=30 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25831 -> "+proj=utm +zone=31 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25832 -> "+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25833 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            27700 -> "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs"
            28992 -> "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=bessel +towgs84=565.417,50.3319,465.552,-0.398957,0.343988,-1.8774,4.0725 +units=m +no_defs"
            32118 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            100000 -> "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            else -> null
        }

        return proj4Str
    }

    fun getProjName(proj4Str: String?): String? {
        return extractParam(proj4Str, "+proj=")
    }

    fun getUnitsForCode(pType: Int): String? {
        return getUnits(getProj4String(pType))
    }

    fun preload(pType: Int) {
        getTransform(pType, false)
    }

    /**
     * Check if a longitude - latitude (EPSG:4326) is used.
     *
     * @param ptype the CRS id
     * @return true is the projection or CRS refers to the longitude-latitude system
     */
    fun isLongLat(ptype: Int): Boolean {
        val proj4Str = getProj4String(ptype) ?: throw IllegalArgumentException("illegal pType!")
        val proj = getProjName(proj4Str.trim().toString())

        return "longlat".equals(proj!!, true) || "latlon".equals(proj, true)
    }

    /**
     * Check if pType represents a special datum. These CRSs are transformed via [transformNative]
     * instead of proj4j.
     *
     * @param ptype the CRS id to check
     * @return true if 'ptype' is a special datum, otherwise false
     */
    private fun isSpecialDatum(ptype: Int): Boolean {
        return ptype == 4267 || ptype == 27700
    }

    /**
     * Transform the x/y point at the given ptype to or from WGS84 lon/lat.
     *
     * @param pType the CRS id of the coordinates to transform
     * @param x the input/original x coordinate
     * @param y the input/original y coordinate
     * @param reuse a reusable DoubleArray
     * @param invert if set to true transform from 'to' to 'from'
     * @param useCache if true the transform is taken from or stored in the cache, otherwise it is always recreated
     */
    fun transform(
        pType: Int,
        x: Double,
        y: Double,
        reuse: DoubleArray,
        invert: Boolean = false,
        useCache: Boolean = false
    ) {
        if (isSpecialDatum(pType)) {
            transformNative(
                if (invert) getProj4String(pType) else getProj4String(
                    4326
                ), if (invert) getProj4String(
                    4326
                ) else getProj4String(pType), x, y, reuse
            )
            return
        }

        val trans: CoordinateTransform?
        if (useCache) {
            trans = getTransform(pType, invert)
        } else {
            val proj4Str =
                getProj4String(pType) ?: throw IllegalStateException("No proj4 definition found for $pType")
            trans = createTransform(pType, proj4Str, false, invert)
        }

        srcCoord.x = x
        srcCoord.y = y
        (trans ?: throw IllegalStateException("No coordinate transform available for $pType")).transform(srcCoord, dstCoord)
        reuse[0] = dstCoord.x
        reuse[1] = dstCoord.y
    }

    protected open fun transformNative(
        from: String?,
        to: String?,
        x: Double,
        y: Double,
        reuse: DoubleArray
    ) {
        throw IllegalStateException("native lib proj calls not available!")
    }

    /**
     * Transform to and from the given by spec to WGS84.
     *
     * @param toSpec the proj4 definition for the CRS to transform to or from
     * @param x the original x value
     * @param y the original y value
     * @param reuse a double array reused for the return values.
     * @param invert if true transform from <b>toSpec</b> to WGS84 otherwise from WGS84 to <b>toSpec</b>
     */
    open fun transformTo(toSpec: String, x: Double, y: Double, reuse: DoubleArray, invert: Boolean) {
        val crsWgs84 = crsFactory.createFromParameters(
            "WGS84",
            "+proj=longlat +ellps=WGS84 +datum=WGS84"
        )

        val crsTo = parseCrs(toSpec)

        val transform =
            if (invert) transformFactory.createTransform(crsTo, crsWgs84) else transformFactory.createTransform(
                crsWgs84,
                crsTo
            )

        srcCoord.x = x
        srcCoord.y = y
        transform.transform(srcCoord, dstCoord)
        reuse[0] = dstCoord.x
        reuse[1] = dstCoord.y
    }
}
