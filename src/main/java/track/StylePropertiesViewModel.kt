package track

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.render.GeometryCollection
import app.render.MapOverlay

/**
 * State of the style editor (EditGDObjectStylePropertiesWithMapActivity + [StylePropertiesFragment]):
 * the shared feature collection and the one object of it being edited.
 */
class StylePropertiesViewModel : ViewModel() {

    private val editedObject = MutableLiveData<MapOverlay<*>?>()

    /** The shared feature collection (see [sharedFeatureCollection]), or null if none was handed over. */
    fun getFeatureCollection(): GeometryCollection? = sharedFeatureCollection

    /** The object whose properties are edited. */
    fun getEditedObject(): MutableLiveData<MapOverlay<*>?> = editedObject

    companion object {
        /** The feature collection whose objects get edited; set by the screen that opens the editor. */
        @JvmStatic
        var sharedFeatureCollection: GeometryCollection? = null
    }
}
