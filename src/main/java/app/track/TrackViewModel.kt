/*
 * Holds the live data the detail fragment observes. setTrack copies a track's name and label into
 * name and description; stats and summary are public and are not written in this class.
 */
package app.track

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.render.GeometryCollection
import app.render.MapOverlay
import com.miberen.mapapp.TimedTrackPoint

/**
 * ViewModel for holding state of [TrackDetailFragment]
 */
class TrackViewModel(app: Application) : AndroidViewModel(app) {
    val name = MutableLiveData<String?>()
    val description = MutableLiveData<String?>()
    val stats = MutableLiveData<GeometryCollection?>()
    /** the feature selected on the map (shown by FeatureDetailsFragment) */
    val summary = MutableLiveData<MapOverlay<*>?>()
    private var track: TimedTrackPoint? = null

    /**
     * A null track leaves name and description at their previous values but still clears the
     * stored track.
     */
    fun setTrack(track: TimedTrackPoint?) {
        track?.also {
            name.value = it.name
            description.value = it.label
        }
        this.track = track
    }
}
