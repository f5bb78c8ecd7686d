/*
 * Turns three-word addresses into coordinates and back through the what3words web API, and
 * supplies this provider's input view and marker. createView must run before searchAsync, because
 * it stores the EditText that searchAsync reads. searchAsync runs geocode on a background
 * dispatcher, which fills the shared latLon array and the status fields, then reports success or
 * the stored message on the main thread. A preference listener, registered in init and removed by
 * dispose, keeps MarkerOverlay in displayLocations in step with the mrkr_coord_w3w setting.
 */
package R

import Q.ErrorReporter
import Q.Icon
import Q.Provider
import Q.ReverseGeocoder
import android.content.Context
import android.content.SharedPreferences
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.IOException
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class What3WordsGeocoder(ctx: Context) : AbstractGeocoder("w3w_online", true, true),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until createView runs, and searchAsync returns without doing anything while it is null.
     */
    private var input: EditText? = null

    /**
     * status, code and message hold the last forward reply; they keep their earlier values when a
     * reply has no status object.
     */
    private var status = 0
    private var code = 0
    private var message: String? = null
    private var available = false
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val locale = Locale.getDefault()
    private val apiKey = decode("bmd+GHh+fxg=", "///")
    private val ready = true
    /**
     * Shared output buffer, overwritten by each lookup and handed directly to the callback.
     */
    private val latLon = DoubleArray(2)
    /**
     * Locale.US symbols keep a dot as the decimal separator on any device, with at most nine
     * fraction digits; for example 1.23456789012 formats as 1.23456789.
     */
    private val coordFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))
    private val marker = ReverseGeocoder(Icon.Type.MapMarker, com.miberen.mapapp.R.drawable.ic_w3w)

    override fun isReady(): Boolean {
        return ready
    }

    override fun isAvailable(): Boolean {
        return available
    }

    override fun getMarker(): ReverseGeocoder {
        return marker
    }

    override fun createView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        textWatcher: TextWatcher,
        onEditorActionListener: TextView.OnEditorActionListener
    ): View {
        val view = inflater.inflate(com.miberen.mapapp.R.layout.coordinate_input_w3w, parent, false)
        val editText = view.findViewById<EditText>(com.miberen.mapapp.R.id.w3w_input)
        editText.addTextChangedListener(textWatcher)
        editText.setOnEditorActionListener(onEditorActionListener)
        input = editText
        return view
    }

    override fun getPrefix(ctx: Context): String {
        return "///"
    }

    /**
     * Returns true only when the reply has a geometry object, writing lat to index 0 and lng to
     * index 1; network or JSON failures are reported and return false.
     */
    override fun geocode(coord: String, latLonReuse: DoubleArray): Boolean {
        // Both slots are written, so a shorter array is rejected before any request.
        if (latLonReuse.size < 2) throw IllegalArgumentException()

        var geometry: JSONObject? = null

        try {
            val location = "https://api.what3words.com/v2/forward?addr=" + URLEncoder.encode(coord, "UTF-8") +
                "&display=minimal&format=json&key=" + apiKey
            val json = Provider.download(location)
            val result = JSONObject(json)
            val statusObj = getObjectOrNull(result, "status")

            if (statusObj != null) {
                // Missing fields fall back to 200 and -1, which searchAsync counts as success.
                status = getIntOrDefault(statusObj, "status", 200)
                code = getIntOrDefault(statusObj, "code", -1)
                message = getStringOrDefault(statusObj, "message", null)
            }

            geometry = getObjectOrNull(result, "geometry")

            if (geometry != null) {
                latLonReuse[0] = geometry.getDouble("lat")
                latLonReuse[1] = geometry.getDouble("lng")
            }
        } catch (e: IOException) {
            ErrorReporter.report(e)
            return false
        } catch (e: JSONException) {
            ErrorReporter.report(e)
            return false
        }

        return geometry != null
    }

    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun searchAsync(callback: CoordinateParser.LookupCallback) {
        val editText = input ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val text = editText.text.toString()
            val isSuccessful = withContext(Dispatchers.Default) {
                val found = geocode(text, latLon)
                // Success needs geometry, status 200, and a code that is either absent (-1) or
                // 200; for example, a reply with geometry but code 400 fails and shows the
                // message.
                return@withContext found && status == 200 && (code == -1 || code == 200)
            }

            if (isSuccessful) {
                editText.error = null
                callback.onCoordinatesParsed(text, latLon)
            } else {
                val message = message ?: "An unknown error occurred"
                editText.error = message
                callback.onParseError(message)
            }
        }
    }

    override fun getLabel(ctx: Context): String {
        return "what3words"
    }

    /**
     * Asks for words in the device language and returns the words field, or null when that field
     * is missing or the request or parsing fails.
     */
    override fun reverseGeocode(lat: Double, lng: Double): String? {
        val latStr = formatCoord(lat)
        val lngStr = formatCoord(lng)
        val langParam = "&lang=" + locale.language
        val keyParam = "&key=" + apiKey
        val location = "https://api.what3words.com/v2/reverse?coords=$latStr,$lngStr&display=minimal$langParam$keyParam"

        try {
            val result = Provider.download(location)
            return getStringOrDefault(JSONObject(result), "words", null)
        } catch (e: IOException) {
            ErrorReporter.report(e)
        } catch (e: JSONException) {
            ErrorReporter.report(e)
        }
        return null
    }

    /**
     * Defaults to true as init does, so a preference that has been removed adds MarkerOverlay
     * again.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            if ("mrkr_coord_w3w" == key) {
                if (sharedPreferences.getBoolean(key, true)) {
                    displayLocations.add(CoordinateParser.DisplayLocation.MarkerOverlay)
                } else {
                    displayLocations.remove(CoordinateParser.DisplayLocation.MarkerOverlay)
                }
            }
        }
    }

    private fun formatCoord(d: Double): String {
        return coordFormat.format(d)
    }

    /**
     * Together with the two helpers below, this turns a missing key into the fallback; a present
     * key of the wrong type still throws JSONException, which the callers catch.
     */
    private fun getIntOrDefault(json: JSONObject, name: String, fallback: Int): Int {
        if (json.has(name)) {
            return json.getInt(name)
        }
        return fallback
    }

    private fun getObjectOrNull(json: JSONObject, name: String): JSONObject? {
        if (json.has(name)) {
            return json.getJSONObject(name)
        }
        return null
    }

    private fun getStringOrDefault(json: JSONObject, name: String, fallback: String?): String? {
        if (json.has(name)) {
            return json.getString(name)
        }
        return fallback
    }

    companion object {
        // Base64-decodes the input and XORs it with the key bytes
        private fun decode(encoded: String, key: String): String {
            val encodedData = Base64.decode(encoded, 0)
            val keyData = key.toByteArray()
            val decodedData = ByteArray(encodedData.size)
            val keyLength = keyData.size - 1

            encodedData.indices.forEach { index ->
                decodedData[index] = (encodedData[index].toInt() xor keyData[index % keyLength].toInt()).toByte()
            }

            return String(decodedData)
        }
    }

    /**
     * This runs after the property initialisers above, so preferences is already set when it is
     * used.
     */
    init {
        preferences.registerOnSharedPreferenceChangeListener(this)

        if (preferences.getBoolean("mrkr_coord_w3w", true)) {
            displayLocations.add(CoordinateParser.DisplayLocation.MarkerOverlay)
        }
    }
}
