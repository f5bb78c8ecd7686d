/*
 * Tracks whether a licensed map extension is ready and enabled, and uses that to gate layers and
 * offer an upgrade. At construction a downloader from the app specifics is initialized. Its
 * callback sets ready and enabled and registers this object as a listener, which onCleared undoes
 * only if registration happened. onFlagsChanged sets enabled and posts to changed when bit value
 * 256 turns on. tryOpenLayer and isEligible read enabled, and isEligible also reads zoom, which
 * callers must keep current.
 */
package com.miberen.mapapp

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import geo.GeoPoint
import app.bulkdownload.LayerDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.util.BitFlags

/**
 * MapApp related view-model.
 *
 */
class MapAppViewModel(app: Application) : AndroidViewModel(app), MapExtension.SizeCallback {

    private var ready: Boolean = false

    var enabled: Boolean = false

    val changed = MutableLiveData(false)

    var interactive = false

    var layer: GeoPoint? = null

    private val specifics: LayerProvider = MapSettings.getSpecifics(app.applicationContext)

    private val scope = CoroutineScope(Dispatchers.Main)

    private var registered = false

    var loading = false

    private var pending = MutableLiveData<Any>()

    var zoom = 0

    init {
        val c = app.applicationContext
        val b = MapSettings.getSpecifics(c).createDownloader(app)
        b.initialize(app, object : MapExtension.ResultCallback {
            override fun onResult(initResult: MapExtension.Result) {
                // Any result state other than ERROR counts as ready.
                ready = initResult.state != MapExtension.Result.State.ERROR
                enabled = b.isLicensed(c)
                b.listeners.add(this@MapAppViewModel)
                registered = true
            }
        })
    }

    /**
     * Callback for when the app features have changed.
     *
     * @param oldFlags The flags set before the change.
     * @param currentFlags The flags that are set now.
     */
    override fun onFlagsChanged(oldFlags: Int, currentFlags: Int) {
        // Posts only on a transition from unset to set; a bit that was already set, or that is
        // being cleared, leaves enabled unchanged.
        if (!BitFlags.isSet(oldFlags, 256) && BitFlags.isSet(currentFlags, 256)) {
            enabled = true
            changed.postValue(true)
        }
    }

    /**
     * Try to open the layer.
     *
     * @param act Activity
     * @param layerInfo the layer info
     * @return true if the opening was treated. (Upgrade was presented for instance.)
     */
    fun tryOpenLayer(act: FragmentActivity, layerInfo: LayerDatabase.LayerRecord): Boolean {
        // When enabled, every layer passes through with false; otherwise only class names listed
        // in tcInfoClassNames show the upgrade dialog and return true.
        if (!enabled) {
            if (layerInfo.className in specifics.getTcInfoClassNames()) {
                AppUtils.showDefaultUpgradeDialog(act)
                return true
            }
        }
        return false
    }

    /**
     * @return true if the zoom is above the threshold, the extension is initialized and not yet enabled
     */
    val isEligible: Boolean
        get() {
            val ctx = getApplication<Application>().applicationContext
            // Zoom must be strictly above the resource threshold, so a zoom equal to the threshold
            // returns false.
            if (zoom <= ctx.resources.getInteger(IntegerIds.eligible_zoom_threshold)) {
                return false
            }

            return ready && !enabled
        }

    override fun onCleared() {
        super.onCleared()
        if (registered) {
            val ctx = getApplication<Application>()
            // Removal goes through a downloader obtained from createDownloader again rather than a
            // stored reference.
            val b = MapSettings.getSpecifics(ctx.applicationContext).createDownloader(ctx)
            b.listeners.remove(this)
        }
    }

    companion object
}
