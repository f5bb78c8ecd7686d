/*
 * Holds the state of a custom tile layer being set up and turns it into a saved layer. Bindable
 * properties notify data binding through a PropertyChangeRegistry whenever a setter receives a new
 * value, while the zoom, lock and profile fields change without any callback. A suggestion can
 * fill the fields through applySuggestion, and fillDefaultNames fills a blank name and cache name
 * from the base url. saveLayer first checks isValid, then builds a CustomTileCacheInfo through
 * createCacheInfo, inserts it into LayerDatabase and hands the result to TileMapActivity as a
 * pending layer. createTestRequest and onCleared share testFile, so at most one test cache file is
 * kept at a time.
 */
package app.caps

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.Bindable
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel
import app.bulkdownload.LayerRepository
import app.util.ErrorLog
import app.util.GeoUtils
import app.util.HtmlText
import app.util.TextUtils2
import app.util.splitNonBlank
import app.util.toTitleCase
import app.util.UuidUtils
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.ArrayIds
import com.miberen.mapapp.BindingIds
import com.miberen.mapapp.ErrorHandler
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ViewStateHolder
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo.BoundingBox
import java.io.File

class LayerImportViewModel(app: Application) : AndroidViewModel(app), Observable {

    /**
     * These resource arrays are indexed by tilingSchemeIndex and selectedLayerIndex, and the
     * tilingScheme and imageExtension getters throw if an index falls outside its array.
     */
    private val tilingSchemes = app.applicationContext.resources.getStringArray(ArrayIds.tilingSchemes)
    private val imageExtensions = app.applicationContext.resources.getStringArray(ArrayIds.imageExtensions)

    /**
     * Holds the list from the last successful fetch; while it is null, the suggestions menu item
     * fetches again.
     */
    var suggestions: ArrayList<LayerSuggestion>? = null

    /**
     * Holds the last file named by createTestRequest; it is deleted before a new one is chosen and
     * when the view model is cleared.
     */
    private var testFile: File? = null

    /** The url (without the urlSuffix) of the layer.*/
    @get:Bindable
    var baseUrl: String = ""
        set(value) {
            // An equal value returns without notifying; every bindable setter in this class uses
            // the same guard.
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.baseUrl)
            }
        }

    /** The URL-suffix. */
    @get:Bindable
    var urlSuffix: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.urlSuffix)
            }
        }

    /** The label for the new layer. */
    @get:Bindable
    var layerName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.layerName)
            }
        }

    /** The name of the layer's local cache. */
    @get:Bindable
    var localCacheName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.localCacheName)
            }
        }

    /** The selected image-extension index. */
    @get:Bindable
    var selectedLayerIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.selectedLayerIndex)
            }
        }

    /** The selected tiling-scheme index. */
    @get:Bindable
    var tilingSchemeIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.tilingSchemeIndex)
            }
        }

    /** The min zoom level. */
    var minZoom: Int = 0

    /** The max zoom level. */
    var maxZoom: Int = 20

    /** Zoom levels picked on the preview's seekbar. */
    var tmpMinZoom: Int = 0
    var tmpMaxZoom: Int = 20

    /** Flag locking the configuration; a locked layer is never valid for saving. */
    var isLocked: Boolean = false

    /** Flag marking the layer as configured. */
    var isConfigured: Boolean = false

    /**
     * The area of the layer, passed to the cache config, the database insert and the pending
     * layer; only buildTileUrl replaces a null value, using BoundingBox.createDefault().
     */
    var tileProfile: BoundingBox? = null

    /** Flag toggling persistable state. */
    @get:Bindable
    var isPersistable: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.persistable)
            }
        }

    /** Flag toggling cachable state. */
    @get:Bindable
    var isCachable: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.cachable)
            }
        }

    /** Switch layer between base and overlay. */
    @get:Bindable
    var isOverlay: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BindingIds.overlay)
            }
        }

    @get:Bindable
    var termsOfUseHref: String? = null
        set(value) {
            if (field != value) {
                field = value
                // Visibility is derived before the href notification fires, so observers of
                // termsOfUseHref already see the matching isTermsVisible; null, "" and "  " all
                // hide the terms.
                isTermsVisible = value != null && !value.isBlank()
                notifyPropertyChanged(BindingIds.termsOfUseHref)
            }
        }

    /**
     * Changes only through the isTermsVisible setter, which maps true to View.VISIBLE and false to
     * View.GONE.
     */
    var termsVisibility: Int = View.GONE
        private set

    /** Whether the terms of use are shown; also updates the terms visibility. */
    @get:Bindable
    var isTermsVisible: Boolean = false
        set(isShown) {
            if (field != isShown) {
                field = isShown
                termsVisibility = if (isShown) View.VISIBLE else View.GONE
                notifyPropertyChanged(BindingIds.termsVisible)
                // Both ids are notified because termsVisibility has no public setter of its own to
                // announce the change.
                notifyPropertyChanged(BindingIds.termsVisibility)
            }
        }

    private val tileHelper = ViewStateHolder()
    /**
     * The pixel size of one tile, used alike for the cache config, the zoom choice and the tile
     * coordinates in buildTileUrl.
     */
    private val tileSize = 256

    /**
     * Holds the callbacks added through addOnPropertyChangedCallback; notifyPropertyChanged sends
     * each change to them with a null argument.
     */
    private val propertyChangeRegistry = PropertyChangeRegistry()

    /** The terms of use text as HTML link, or empty if no terms are set. */
    fun getTermsOfUseText(): CharSequence {
        val href = termsOfUseHref
        // A null or blank href yields empty text, which matches the hidden state set through
        // isTermsVisible.
        return if (href == null || href.isBlank()) {
            ""
        } else {
            HtmlText.fromHtml("I accept the <a href=\"$termsOfUseHref\">Terms of use</a>")
        }
    }

    // get the true underlying tiling scheme name matching the name list
    val tilingScheme: String
        get() = tilingSchemes[tilingSchemeIndex]

    // get the true underlying image extension matching the name list
    val imageExtension: String
        get() = imageExtensions[selectedLayerIndex]

    private fun notifyPropertyChanged(otherPropering: Int) {
        propertyChangeRegistry.notifyCallbacks(this, otherPropering, null)
    }

    /**
     * Takes the given suggestion's data and applies them to the view model's fields.
     *
     * @param layerSuggestion The suggestion to get the data from.
     */
    fun applySuggestion(layerSuggestion: LayerSuggestion) {
        // Null text fields become "" so the non-null bindable properties accept them; each setter
        // notifies only if the value actually changed.
        baseUrl = layerSuggestion.baseUrl ?: ""
        urlSuffix = layerSuggestion.urlSuffix ?: ""
        tilingSchemeIndex = layerSuggestion.tilingSchemeIndex
        // minZoom and maxZoom have plain setters, so these two changes send no property callback.
        minZoom = layerSuggestion.minZoom
        maxZoom = layerSuggestion.maxZoom
        layerName = layerSuggestion.name ?: ""
        termsOfUseHref = layerSuggestion.termsOfUseHref
        // A null cache name leaves the current localCacheName in place, unlike the other text
        // fields, which are cleared.
        layerSuggestion.localCacheName?.also {
            localCacheName = it
        }
        // An unknown or null extension keeps the previously selected index.
        selectLayerByName(layerSuggestion.imgExt)
    }

    fun localCacheFileExists(ctx: Context): Boolean {
        // Builds the same path as getLocalCacheFile: the cache name under the directory from
        // AppUtils.getRootStorageDir.
        return File(AppUtils.getRootStorageDir(ctx), localCacheName).exists()
    }

    private fun toLocalCacheName(s: String): String {
        // Removes only spaces and underscores, e.g. "My Layer_2" becomes "MyLayer2"; all other
        // characters pass through.
        return s.replace(" ", "").replace("_", "")
    }

    private fun selectLayerByName(name: String?) {
        if (name == null) return
        // Uses an exact, case-sensitive match against the image extension resource array.
        val idx = imageExtensions.indexOf(name)
        if (idx != -1) {
            selectedLayerIndex = idx
        }
    }

    private fun createCacheInfo(
        context: Context,
        tilingScheme: String,
        baseUrl: String,
        urlSuffix: String,
        layerName: String,
        localCacheName: String,
        imgExt: String,
        tl: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        cachable: Boolean,
        overlay: Boolean = false,
    ): Pair<CustomTileCacheInfo?, ErrorHandler?> {
        // Bing layers start at min zoom level 1
        var minZ = minZoom
        // The check reads the tilingScheme property rather than the parameter; both callers pass
        // that same property, so the two agree.
        if (this.tilingScheme == "Bing" && minZ < 1) minZ = 1

        val tcInfo = CustomTileCacheInfo()
        val params = CustomTileCacheInfo.TileCacheConfig(
            tilingScheme,
            baseUrl,
            urlSuffix,
            layerName,
            localCacheName,
            imgExt,
            tl,
            minZ,
            maxZoom,
            tileSize,
            cachable,
            overlay
        )
        // The handler is passed to applyConfig and returned together with tcInfo; saveLayer reads
        // only the first element of the pair.
        val errors = ErrorHandler()
        tcInfo.applyConfig(
            context,
            params,
            errors
        )
        return Pair(tcInfo, errors)
    }

    fun saveLayer(ctx: Context): Boolean {
        // Nothing is built or stored unless isValid passes, so a locked or unconfigured layer
        // returns false without a toast.
        if (!isValid()) return false

        val tcInfo =
            createCacheInfo(
                ctx,
                tilingScheme,
                baseUrl,
                urlSuffix,
                layerName,
                localCacheName,
                imageExtension,
                tileProfile,
                minZoom,
                maxZoom,
                isCachable,
                isOverlay,
            ).first ?: return false

        try {
            val layerRecord = LayerDatabase.getInstance(ctx)
                .insertTileCacheLayer(ctx, tcInfo, isCachable, isOverlay, tileProfile)
            // A null record returns false without a message, and any exception is logged and shown
            // as a short toast instead of propagating.
            if (layerRecord != null) {
                val msg = ctx.getString(StringIds.layerAddedFormat, layerRecord.label)
                // The pending layer carries the new record's id and parsed uuid, plus the overlay
                // flag taken from the record rather than from isOverlay, together with the title,
                // message and profile for TileMapActivity.
                TileMapActivity.setPendingLayer(
                    TileMapActivity.MapLayerState(
                        LayerRepository.LayerId(layerRecord.id, UuidUtils.parse(layerRecord.uuid)),
                        layerRecord.overlay,
                        ctx.getString(StringIds.layerAddedTitle),
                        msg,
                        tileProfile,
                    )
                )
                Toast.makeText(ctx, StringIds.layerSavedToast, Toast.LENGTH_SHORT).show()
                return true
            }
        } catch (e: Exception) {
            ErrorLog.logError(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    fun fillDefaultNames() {
        // The local copy shadows the property, so one value is both checked and split.
        val baseUrl = baseUrl
        if (!baseUrl.isBlank()) {
            val urlParts = baseUrl.splitNonBlank("/")
            if (urlParts.isNotEmpty()) {
                val last = urlParts.last()
                // Only blank fields are filled, so names the user has typed survive; the cache
                // name is derived from layerName after it may just have been set, so it ends up as
                // the title-cased last part with spaces and underscores removed.
                if (layerName.isBlank()) {
                    layerName = last.toTitleCase()
                }
                if (localCacheName.isBlank()) {
                    localCacheName = toLocalCacheName(layerName)
                }
            }
        }
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyChangeRegistry.add(callback)
    }

    fun isHttpUrl(url: String?): Boolean {
        // This is a case-insensitive prefix test: null gives false, and any text starting with
        // "http", such as "HTTPS..." or "httpfoo", gives true.
        if (url == null || !url.lowercase().startsWith("http")) {
            return false
        }
        return true
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyChangeRegistry.remove(callback)
    }

    override fun onCleared() {
        // Removes the test file left by createTestRequest once the view model is being cleared.
        testFile?.also {
            if (it.exists()) it.delete()
        }
        super.onCleared()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // The show-config dialog in LayerSuggestionsFragment reads this text; it calls the
        // tilingScheme and imageExtension getters, so it throws like them on an out-of-range
        // index.
        sb.append("BaseURL: $baseUrl")
            .appendLine()
            .append("urlSuffix: $urlSuffix")
            .appendLine()
            .append("tilingScheme: $tilingScheme")
            .appendLine()
            .append("zoom: $minZoom - $maxZoom")
            .appendLine()
            .append("Name: $layerName")
            .appendLine()
            .append("LocalCacheName: $localCacheName")
            .appendLine()
            .append("imgExtension: $imageExtension")
            .appendLine()
            .append("cachable: $isCachable")
            .appendLine()
            .append("overlay: $isOverlay")
            .appendLine()

        return sb.toString()
    }

    /**
     * Builds the url of an example tile at the center of the tile profile.
     *
     * @param ctx The context to use.
     * @param tcInfo The layer to build the url with.
     * @return The url of a test-tile.
     */
    fun buildTileUrl(ctx: Context, tcInfo: TiledMapLayer): String? {
        // A null profile falls back to BoundingBox.createDefault(), so a tile url can be built
        // before any area has been chosen.
        val profile = tileProfile ?: BoundingBox.createDefault()
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dispMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dispMetrics)
        // The smaller screen side serves as both width and height, e.g. a 1080x2340 display gives
        // a 1080 pixel square.
        val w = dispMetrics.heightPixels.coerceAtMost(dispMetrics.widthPixels)
        // maxZoom is passed to getBestZoomLevel, and the result is raised to at least minZoom,
        // e.g. a result of 2 with minZoom 5 gives 5.
        val z = GeoUtils.getBestZoomLevel(profile, w, w, 1.0f, maxZoom, tileSize).coerceAtLeast(minZoom)
        val center = profile.getCenter()
        // The profile center becomes tile x and y at that zoom, using the same tileSize as the
        // zoom choice.
        val x = tileHelper.lonToTileX(center.longitude, z, tileSize, true)
        val y = tileHelper.latToTileY(center.latitude, z, tileSize, true)

        return tcInfo.getTileUrl(x, y, z)
    }

    fun createTestRequest(ctx: Context): Pair<CustomTileCacheInfo?, ErrorHandler?> {
        // Only one test file is kept: the previous one is deleted before a new name is chosen.
        testFile?.also {
            if (it.exists()) it.delete()
        }
        // The millisecond timestamp serves as both the file name and the local cache name passed
        // below, so testFile is the path getLocalCacheFile would build for that name.
        val time = System.currentTimeMillis()
        val file = File(AppUtils.getRootStorageDir(ctx), "$time")
        testFile = file

        // The request uses the current url, scheme, profile and zoom, but a fixed name "test",
        // ".png" and caching on, so the user's layerName, extension and cache name stay untouched.
        return createCacheInfo(
            ctx,
            tilingScheme,
            baseUrl,
            urlSuffix,
            "test",
            "$time",
            ".png",
            tileProfile,
            minZoom,
            maxZoom,
            cachable = true,
        )
    }

    fun getLocalCacheFile(ctx: Context): File {
        return File(AppUtils.getRootStorageDir(ctx), localCacheName)
    }

    fun isValid(): Boolean {
        // Caching needs a cache name: with isCachable false and localCacheName "" the layer is
        // valid, while isCachable true with the same blank name is not.
        return !isLocked && isConfigured && !layerName.isBlank() && (!isCachable || !localCacheName.isBlank())
    }
}
