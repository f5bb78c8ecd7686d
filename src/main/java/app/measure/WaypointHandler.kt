/*
 * Polls the map on the main thread and writes the formatted coordinates of the crosshair center
 * into a TextView. requestUpdate posts the first message, and each handled message re-posts itself
 * after UPDATE_RATE ms until cancelUpdate removes it. Text is rewritten only when the point has
 * changed since the last write.
 */
package app.measure

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.TextView
import app.overlay.CrosshairOverlay
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.MapView
import geo.GeoPoint

internal class WaypointHandler(
    private val mapView: MapView?,
    private val addWaypointOverlay: CrosshairOverlay,
    private var coordProvider: CoordProvider?,
    private val coordView: TextView?
) : Handler(Looper.getMainLooper()) {

    /**
     * These are reused buffers, so no object is allocated on each tick.
     */
    private val lastPoint = GeoPoint()
    private val tempPoint = GeoPoint()
    private val screenPoint = Point()

    fun setCoordProvider(coordProv: CoordProvider) {
        // Cancelling first keeps a second polling loop from starting next to the one already
        // queued. Resetting lastPoint forces the next tick to rewrite the text in the new format.
        cancelUpdate()
        this.coordProvider = coordProv
        lastPoint.setLatLon(0.0, 0.0)
        requestUpdate()
    }

    fun requestUpdate() {
        sendMessage(obtainMessage(Companion.MESSAGE_UPDT))
    }

    fun cancelUpdate() {
        removeMessages(Companion.MESSAGE_UPDT)
    }

    override fun handleMessage(msg: Message) {
        val mapView = this.mapView
        // Returning here without re-posting ends the polling loop for good.
        if (mapView == null || coordView == null) return

        // The test is a bit mask, so any odd `what` value is also treated as an update.
        if ((msg.what and Companion.MESSAGE_UPDT) == Companion.MESSAGE_UPDT) {
            if (addWaypointOverlay.isInitialized) {
                addWaypointOverlay.fillCenter(screenPoint)
                mapView.screenToGeo(screenPoint.x.toFloat(), screenPoint.y.toFloat(), tempPoint)
            } else {
                mapView.getMapCenter(tempPoint)
            }
            val lat = tempPoint.latitude
            val lon = tempPoint.longitude

            if (lat != lastPoint.latitude || lon != lastPoint.longitude) {
                coordView.text = coordProvider?.format(lat, lon)
                lastPoint.setFrom(tempPoint)
            }
            // With 250 ms per tick, the text refreshes at most about four times per second.
            sendEmptyMessageDelayed(Companion.MESSAGE_UPDT, Companion.UPDATE_RATE)
        }
    }

    companion object {
        private const val MESSAGE_UPDT = 1
        private const val UPDATE_RATE = 250L
    }
}
