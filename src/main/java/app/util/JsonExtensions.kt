package app.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extension on a [JSONObject] to get an [Int]-value with a default value, in case there is no such key (key '[key]').
 *
 * @param key The name for the value
 * @param defValue The default value
 * @return An Integer value
 */
fun JSONObject.optInt(key: String, defValue: Int): Int {
    return if (has(key)) {
        getInt(key)
    } else {
        defValue
    }
}

/**
 * Extension on a [JSONObject] to get a [JSONArray]. If there is no value for the supplied key, null is returned (instead of throwing a [JSONException]).
 *
 * @param key The name for the value (key).
 * @return The [JSONArray] value for the given name/key or null.
 */
fun JSONObject.optJSONArray(key: String): JSONArray? {
    return try {
        if (has(key)) {
            getJSONArray(key)
        } else null
    } catch (e: Exception) {
        // Probably a JSONException.
        null
    }
}

/**
 * Extension on a [JSONObject] to get a [JSONObject]. If there is no value for the supplied key, null is returned (instead of throwing a [JSONException]).
 *
 * @param key The name for the value (key).
 * @return The [JSONObject] value for the given name/key or null.
 */
fun JSONObject.optJSONObject(key: String): JSONObject? {
    return try {
        if (has(key)) {
            getJSONObject(key)
        } else null
    } catch (e: Exception) {
        // Probably a JSONException.
        null
    }
}

/**
 * Extension on a [JSONObject] to get a [Long]-value with a default value, in case there is no such key (key '[key]').
 *
 * @param key The name for the value
 * @param defValue The default value
 * @return A [Long] value
 */
fun JSONObject.optLong(key: String, defValue: Long): Long {
    return if (has(key)) {
        getLong(key)
    } else {
        defValue
    }
}

/**
 * Extension on a [JSONObject] to get a [String]-value with a default value, in case there is no such key (key '[key]').
 *
 * @param key The name for the value
 * @param defVal The default value
 * @return A [String] value
 */
fun JSONObject.optString(key: String, defVal: String): String {
    return if (has(key)) getString(key) else defVal
}

fun JSONObject.optStringOrNull(key: String): String? {
    return try {
        if (has(key)) getString(key) else null
    } catch (e: JSONException) {
        LogUtil.logExceptionWithTag(e)
        null
    }
}
