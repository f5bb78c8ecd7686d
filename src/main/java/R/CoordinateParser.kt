package R

import Q.ReverseGeocoder
import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A coordinate plug-in: turns its own coordinate text (e.g. what3words addresses) into
 * latitude/longitude (geocode) and back (reverseGeocode), with an input view of its own.
 */
interface CoordinateParser {

    /** Where the plug-in's coordinates are shown. */
    enum class DisplayLocation {
        MarkerOverlay
    }

    /** Gets the result of [searchAsync]. */
    interface LookupCallback {
        fun onCoordinatesParsed(coordString: String, latLon: DoubleArray)

        fun onParseError(errMsg: String)

    }

    /** True if text can be turned into coordinates. */
    val isForwardEnabled: Boolean

    fun isAvailable(): Boolean

    fun getLabel(ctx: Context): String

    /** The marker shown for the plug-in's coordinates. */
    fun getMarker(): ReverseGeocoder

    /** The view to type the plug-in's coordinates in. */
    fun createView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        textWatcher: TextWatcher,
        onEditorActionListener: TextView.OnEditorActionListener
    ): View

    /** The prefix of the plug-in's coordinate texts. */
    fun getPrefix(ctx: Context): String

    /** Writes latitude and longitude of [coord] into [latLonReuse]; false if it could not. */
    fun geocode(coord: String, latLonReuse: DoubleArray): Boolean

    /** Looks up the text of the input view and tells [callback]. */
    fun searchAsync(callback: LookupCallback)

    /** The plug-in's coordinate text of a position, null if there is none. */
    fun reverseGeocode(lat: Double, lng: Double): String?

    /** Text shown after a coordinate text of the plug-in, null for none. */
    fun getSuffix(ctx: Context): String? = null

    val isEnabled: Boolean
        get() = isAvailable()

    val isDisabled: Boolean
        get() = !isAvailable()

    /** True if the plug-in needs the network (an extra feature) to format coordinates. */
    fun isResolved(): Boolean = (this as? Q.Provider)?.requiresFeature() ?: false
}
