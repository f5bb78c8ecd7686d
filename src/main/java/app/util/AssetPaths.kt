/*
 * Helpers for packaged assets: one probes whether an asset can be opened, the other builds a
 * language-tagged file name from the default locale. The two are independent and keep no state.
 */
package app.util

import android.content.res.AssetManager
import java.util.Locale

object AssetPaths {

    /**
     * Checks if the given asset file exists in the packaged assets.
     * @param assetName the asset name incl. path and file name.
     */
    fun assetExists(aMan: AssetManager, assetName: String): Boolean {
        return try {
            // Opening and closing the stream at once serves as the existence probe; any exception
            // from open, such as a missing file, yields false instead of propagating.
            aMan.open(assetName).close()
            // The requested file exists.
            true
        } catch (e: Exception) {
            // The requested file does not exist.
            false
        }
    }

    /**
     * Creates a language dependent version of the given filename
     * (e.g. providing "geometries" and ".json" delivers "geometries_de.json" for a German device).
     *
     * @param baseName The base name for the file
     * @param suffix The file suffix (like ".json")
     * @return The filename appended by the current language and file suffix (also "." must be provided
     * in this case).
     */
    fun localizedName(baseName: String, suffix: String): String {
        val sb = StringBuilder(baseName)
        sb.append("_")
        // The underscore is always appended, so a blank suffix gives a name ending in the language
        // code, such as "geometries_de".
        val language = Locale.getDefault().language
        sb.append(language)
        // Now appending the file type to the default file name.
        if (suffix.isNotBlank()) {
            sb.append(suffix)
        }
        // Create a default file name with language and file type.
        return sb.toString()
    }
}
