/*
 * Holds one navigation update for a location fix and can be written to and rebuilt from an Android
 * Parcel. Only the location is fixed at construction; every other value is set later through its
 * setter. writeToParcel and CREATOR.createFromParcel handle the same values in the same order. The
 * handled flag is not written, so a rebuilt copy starts as not handled.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import app.navigation.NavigationState
import geo.GeoPoint

/**
 * One navigation update built by the route navigator for a location fix: state, remaining
 * distance, the point on the route the user is heading to and the instruction texts.
 * Consumers mark it handled once it was shown on the map.
 */
class NavigationUpdateInfo(val location: GeoPoint?) : Parcelable {

    private var state: NavigationState = NavigationState.NotStarted
    private var rerouted = false
    private var nextInstruction: GeoPoint? = null
    private var remainingDistance = 0.0
    private var label: String? = null
    private var spokenText: String? = null
    /**
     * Set only by markHandled and never cleared here; writeToParcel leaves it out.
     */
    private var handled = false

    fun getState(): NavigationState = state
    fun setState(s: NavigationState) { state = s }

    fun isRerouted(): Boolean = rerouted
    fun setRerouted(b: Boolean) { rerouted = b }

    fun getNextInstruction(): GeoPoint? = nextInstruction
    fun setNextInstruction(p: GeoPoint?) { nextInstruction = p }

    fun getRemainingDistance(): Double = remainingDistance
    fun setRemainingDistance(d: Double) { remainingDistance = d }

    fun getLabel(): String? = label
    fun setLabel(s: String?) { label = s }

    fun getSpokenText(): String? = spokenText
    fun setSpokenText(s: String?) { spokenText = s }

    fun isHandled(): Boolean = handled
    fun markHandled() { handled = true }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val loc = location
        // A 1/0 flag comes before the optional location, so the reader knows whether two doubles
        // follow. Latitude is written before longitude.
        dest.writeInt(if (loc != null) 1 else 0)
        if (loc != null) { dest.writeDouble(loc.latitude); dest.writeDouble(loc.longitude) }
        // The state is stored by its ordinal, so the lookup in NavigationState.entries only works
        // while the enum keeps the same order on both sides.
        dest.writeInt(state.ordinal)
        dest.writeInt(if (rerouted) 1 else 0)
        val next = nextInstruction
        dest.writeInt(if (next != null) 1 else 0)
        if (next != null) { dest.writeDouble(next.latitude); dest.writeDouble(next.longitude) }
        dest.writeDouble(remainingDistance)
        // writeString accepts null, so label and spoken text need no flag of their own.
        dest.writeString(label)
        dest.writeString(spokenText)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NavigationUpdateInfo> = object : Parcelable.Creator<NavigationUpdateInfo> {
            override fun createFromParcel(src: Parcel): NavigationUpdateInfo {
                // Kotlin evaluates arguments left to right, so the first double read becomes the
                // latitude, as written.
                val loc = if (src.readInt() == 1) GeoPoint(src.readDouble(), src.readDouble()) else null
                return NavigationUpdateInfo(loc).apply {
                    // These reads must follow writeToParcel's order exactly; any mismatch shifts
                    // every later value.
                    state = NavigationState.entries[src.readInt()]
                    rerouted = src.readInt() == 1
                    nextInstruction = if (src.readInt() == 1) GeoPoint(src.readDouble(), src.readDouble()) else null
                    remainingDistance = src.readDouble()
                    label = src.readString()
                    spokenText = src.readString()
                }
            }

            override fun newArray(size: Int): Array<NavigationUpdateInfo?> = arrayOfNulls(size)
        }
    }
}
