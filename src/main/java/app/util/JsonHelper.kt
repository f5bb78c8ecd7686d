package app.util

import org.json.JSONException
import org.json.JSONObject

object JsonHelper {

    fun optBoolean(json: JSONObject, key: String, defaultValue: Boolean): Boolean {
        return if (json.has(key)) json.getBoolean(key) else defaultValue
    }

    fun joinDistinctStrings(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", "): String {
        val sb = StringBuilder()
        var lastItem: String? = null
        for (key in jsKeys) {
            try {
                if (jsonObject.has(key)) {
                    val value = jsonObject.getString(key)
                    if (lastItem == null || lastItem != value) {
                        if (sb.isNotEmpty()) {
                            sb.append(sep)
                        }
                        sb.append(value)
                        lastItem = value
                    }
                }
            } catch (e: JSONException) {
                LogUtil.logExceptionWithTag(e)
            }
        }
        return sb.toString()
    }

    /**
     * Extract an Integer value from a [JSONObject]. If the [JSONObject] has no value for any of the [altKeys]
     * a [JSONException] is thrown.
     *
     * @param json The [JSONObject] to use.
     * @param altKeys The alternative keys, will try these in their given order.
     * @return The integer value for the first alt. value key found.
     */
    fun getIntFromAnyKey(json: JSONObject, vararg altKeys: String): Int {
        if (altKeys.isEmpty()) throw IllegalArgumentException("At least one key must be given!")
        for (key in altKeys) {
            if (json.has(key)) return json.getInt(key)
        }

        throw JSONException("No value for ${TextUtils2.joinWith(altKeys)}")
    }
}
