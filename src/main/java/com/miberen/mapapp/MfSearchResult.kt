/*
 * Holds one map file search result: a name, a url, a size and a lat/lon bounding box. fromJson
 * reads all seven keys and returns null, after logging, when any key is missing or cannot be
 * converted. Equality and hashing cover every field, including the private bounds.
 */
package com.miberen.mapapp

import app.util.logExceptionWithTag
import org.json.JSONException
import org.json.JSONObject

/**
 * A single map file search result, parsed from JSON.
 */
class MfSearchResult(
    val name: String,
    val url: String,
    val size: Long,
    private val minLat: Double,
    private val minLon: Double,
    private val maxLat: Double,
    private val maxLon: Double
) {

    companion object {
        /**
         * Every key is required. A single JSONException from any get call discards the whole
         * object, rather than producing a partly filled result.
         */
        fun fromJson(json: JSONObject): MfSearchResult? {
            return try {
                val name = json.getString("name")
                val url = json.getString("url")
                val size = json.getLong("size")
                val minLat = json.getDouble("minLat")
                val minLon = json.getDouble("minLon")
                val maxLat = json.getDouble("maxLat")
                val maxLon = json.getDouble("maxLon")

                MfSearchResult(name, url, size, minLat, minLon, maxLat, maxLon)
            } catch (e: JSONException) {
                e.logExceptionWithTag()
                null
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MfSearchResult) return false

        if (name != other.name) return false
        if (url != other.url) return false
        if (size != other.size) return false
        // compareTo is used for the doubles so that NaN equals NaN and 0.0 differs from -0.0. This
        // matches Double.hashCode, keeping equals and hashCode consistent.
        if (minLat.compareTo(other.minLat) != 0) return false
        if (minLon.compareTo(other.minLon) != 0) return false
        if (maxLat.compareTo(other.maxLat) != 0) return false
        if (maxLon.compareTo(other.maxLon) != 0) return false

        return true
    }

    /**
     * This uses the standard 31-multiplier fold over the same seven fields that equals compares,
     * so equal results always hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + minLat.hashCode()
        result = 31 * result + minLon.hashCode()
        result = 31 * result + maxLat.hashCode()
        result = 31 * result + maxLon.hashCode()
        return result
    }

    override fun toString(): String {
        return "MFSearchResult(name=$name, url=$url, size=$size, minLat=$minLat, minLon=$minLon, maxLat=$maxLat, maxLon=$maxLon)"
    }
}
