/*
 * Stores value types that SharedPreferences has no native support for: int and long lists become
 * JSON array strings, and int sets are packed into one int bitmask. The put methods only write to
 * the given editor, so the caller must apply or commit it. initDefaults loads XML defaults once,
 * tracked by a flag.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import org.json.JSONArray

object PreferenceHelper {
    /**
     * Only bits 0 to 15 are read, so set members outside that range do not come back; e.g. mask 9
     * gives {0, 3}.
     */
    private fun bitmaskToSet(bitmask: Int): HashSet<Int> {
        val result = HashSet<Int>()
        for (i in 0 until 16) {
            if ((bitmask and (1 shl i)) > 0) {
                result.add(i)
            }
        }

        return result
    }

    /**
     * ORs one bit per member: {0, 3} becomes 1 or 8 = 9, and an empty set gives 0, the same as a
     * missing key in getIntSet.
     */
    private fun setToBitmask(set: HashSet<Int>): Int {
        var result = 0
        for (i in set) {
            result = result or (1 shl i)
        }

        return result
    }

    fun getIntList(prefs: SharedPreferences, pKey: String): List<Int> {
        val result = mutableListOf<Int>()
        // A missing key yields an empty list; a stored string that is not a JSON array makes
        // JSONArray throw.
        val jsonStr = prefs.getString(pKey, null)
        if (jsonStr != null) {
            val ja = JSONArray(jsonStr)
            val n = ja.length()
            for (i in 0 until n) {
                result.add(ja.getInt(i))
            }
        }
        return result
    }

    fun getLongList(prefs: SharedPreferences, pKey: String): List<Long> {
        val result = mutableListOf<Long>()
        val jsonStr = prefs.getString(pKey, null)
        if (jsonStr != null) {
            val ja = JSONArray(jsonStr)
            val n = ja.length()
            for (i in 0 until n) {
                result.add(ja.getLong(i))
            }
        }
        return result
    }

    fun getIntSet(prefs: SharedPreferences, pKey: String): HashSet<Int> {
        val bitmask = prefs.getInt(pKey, 0)
        return bitmaskToSet(bitmask)
    }

    fun putIntList(editor: SharedPreferences.Editor, pKey: String, intList: List<Int>) {
        val ja = JSONArray()
        for (i in intList) {
            ja.put(i)
        }

        editor.putString(pKey, ja.toString())
    }

    fun putLongList(editor: SharedPreferences.Editor, pKey: String, longList: List<Long>) {
        val ja = JSONArray()
        for (i in longList) {
            ja.put(i)
        }

        editor.putString(pKey, ja.toString())
    }

    fun putIntSet(editor: SharedPreferences.Editor, pKey: String, intSet: HashSet<Int>) {
        val bitmask = setToBitmask(intSet)
        editor.putInt(pKey, bitmask)
    }

    /**
     * Use this to initially set default settings. Specify resetIfAlreadyDefined to force
     * resetting defaults.
     */
    fun initDefaults(ctx: Context, xmlResId: Int, resetIfAlreadyDefined: Boolean) {
        // The flag lives in a private file named after the resource id, apart from the default
        // preferences that setDefaultValues fills.
        val prefs = ctx.getSharedPreferences(xmlResId.toString(), Context.MODE_PRIVATE)
        val reset = resetIfAlreadyDefined || !prefs.getBoolean("_has_set_default_values", false)
        PreferenceManager.setDefaultValues(ctx, xmlResId, reset)
        if (reset) {
            prefs.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }
}
