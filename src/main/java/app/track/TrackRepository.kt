package app.track

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.bulkdownload.ShapeStore
import app.render.GeometryCollection
import com.miberen.mapapp.TimedTrackPoint
import layer.MapLayerSpec

/**
 * State of the stored shapes list that the loaders in this package work on: the [shapeStore],
 * the items shown, the children of the selected item, the selection and the shape shown in
 * detail with its map.
 */
class TrackRepository(ctx: Context) {

    val shapeStore: ShapeStore = ShapeStore.getInstance(ctx.applicationContext)

    /** The item (e.g. folder) whose children are listed, `null` for the root. */
    val selectedTrack = MutableLiveData<TimedTrackPoint?>()

    /** The items shown in the list. */
    val itemsLive = MutableLiveData<List<TimedTrackPoint>>(emptyList())

    /** The children of [selectedTrack]. */
    val childrenLive = MutableLiveData<List<TimedTrackPoint>>(emptyList())

    /** The shape shown in detail and the map to show it on. */
    val detailLive = MutableLiveData<GeometryCollection?>()
    val layerLive = MutableLiveData<MapLayerSpec?>()

    private val selection = LinkedHashMap<Long, TimedTrackPoint>()

    fun items(): List<TimedTrackPoint> = itemsLive.value ?: emptyList()

    fun setChildren(children: List<TimedTrackPoint>) {
        childrenLive.postValue(children)
    }

    /**
     * Takes [items] as the list shown; selected items that are no longer in it are deselected.
     * @return the items.
     */
    @Synchronized
    fun ingest(items: List<TimedTrackPoint>): List<TimedTrackPoint> {
        val ids = items.mapTo(HashSet()) { it.id }
        selection.keys.retainAll(ids)
        itemsLive.postValue(items)
        return items
    }

    @Synchronized
    fun setSelected(item: TimedTrackPoint, selected: Boolean) {
        if (selected) selection[item.id] = item else selection.remove(item.id)
    }

    @Synchronized
    fun selectedItems(): List<TimedTrackPoint> = selection.values.toList()
}
