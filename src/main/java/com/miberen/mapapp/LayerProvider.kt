/*
 * Base class that each app edition subclasses to supply its layers, overlays, ads, downloader,
 * settings and list screens. It keeps the "layers" table in step with the built-in layer classes.
 * writeLayers inserts one row per layer and per overlay, plus a "layers_meta" version row.
 * onUpgrade deletes the non-user rows, writes them again and restores their hidden flags. It also
 * builds a MapAppContext and a Proj4Transformer on first use and caches them; release and refresh
 * drop these caches, so the next getter call builds new ones. Several getters only forward to
 * those two caches or to getDefaultZoomLevels.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.BaseColumns
import cache.MapAppContext
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.TrackListFragmentActivity
import com.miberen.mapapp.lists.WaypointListActivity
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import app.routing.RouteProvider2
import com.miberen.mapapp.ui.GroupItem
import options.LayerOptions
import settings.LayerSettings
import store.Store
import app.util.logError

/**
 * Subclasses must implement every abstract member. The open members return null, false, an empty
 * array or the stock list activities unless overridden.
 */
abstract class LayerProvider {

    abstract fun getDataUri(): Uri

    abstract fun getMapActivityClass(): Class<*>

    abstract fun createConfigHelper(ctx: Context): AdController

    /** The app's ad controller (see [createConfigHelper]). */
    open fun getAdController(ctx: Context): AdController? = createConfigHelper(ctx)

    abstract fun getLayerClasses(): Array<Class<*>>

    abstract fun getDefaultLayers(): List<RouteProvider2>

    abstract fun getSchemaVersion(): Int
    abstract fun createMenuFactory(): LayerMenuItem

    /**
     * Creates the layer through the class's no-argument constructor by reflection. A class without
     * one, or one that is not a TiledMapLayer, throws here; writeLayers catches that and rolls
     * back its inserts.
     */
    fun instantiateLayer(tcClass: Class<*>): TiledMapLayer {
        return tcClass.newInstance() as TiledMapLayer
    }

    open fun isPreloadEnabled(ctx: Context): Boolean {
        return false
    }

    open fun getPreloadedLayers(ctx: Context): List<Class<*>>? {
        return null
    }

    open fun getOptions(): LayerOptions? {
        return null
    }

    open fun getExtraLayers(ctx: Context): List<Class<*>>? {
        return null
    }

    open fun getUserLayers(ctx: Context): List<TiledMapLayer>? {
        return null
    }

    abstract fun getOverlayClasses(): Array<Class<*>>?

    open fun checkConsent(act: Activity, consentCheckResult: AdController.ConsentResult) {}
    abstract fun createExtensions(app: Application): Array<CheckItem>?
    abstract fun createPlugins(app: Application): Array<LogInitializer>

    open fun getWaypointListClass(ctx: Context): Class<*> {
        return WaypointListActivity::class.java
    }

    open fun getTrackListClass(ctx: Context): Class<*> {
        return TrackListFragmentActivity::class.java
    }

    open fun getRouteListClass(ctx: Context): Class<*> {
        return P2PRouteListFragmentActivity::class.java
    }

    abstract fun showConfig(act: Activity, callback: (Boolean) -> Unit)

    open fun getConfig(): Config? {
        return null
    }

    open fun getSettings(): LayerSettings? {
        return null
    }

    /**
     * Returns the class names of non-user rows whose hidden flag is 1, or an empty list when the
     * cursor is null or nothing matches. Only built-in rows matter here, because onUpgrade keeps
     * the user-defined rows untouched. The query selects four columns, but only "class" is read.
     */
    private fun readHiddenClasses(database: SQLiteDatabase): ArrayList<String> {
        val ret = ArrayList<String>()
        val c = database.query("layers", arrayOf("_id", "class", "hidden", "user_defined"),
                "user_defined !=? AND hidden ==?", arrayOf("1", "1"), null, null, null)
        c?.use {
            while (it.moveToNext()) {
                ret.add(it.getString(it.getColumnIndexOrThrow("class")))
            }
        }
        return ret
    }

    open fun getOverlayClass(): Class<*>? {
        return this.overlayClass
    }

    /**
     * Fills the ContentValues passed in for one layer. writeLayers reuses one instance across all
     * layers, so every key written here replaces the previous layer's value.
     */
    private fun putLayerValues(ctx: Context, layer: TiledMapLayer, values: ContentValues) {
        val appContext = ctx.applicationContext

        values.put("label", layer.getLocalizedName(appContext))
        val desc = layer.getDescription(appContext)
        // A blank description removes the key instead of writing an empty value, so the row does
        // not inherit the description of the layer written before it.
        if (desc.isNullOrBlank()) {
            values.remove("desc")
        } else {
            values.put("desc", desc)
        }
        values.put("class", layer.javaClass.name)
        values.put("user_defined", 0)
        values.put("cache_intern", if (layer.isNotCacheable) 1 else 0)
        values.put("bulkdownload", if (layer.isCacheable) 1 else 0)
        values.put("min_zoom", layer.minZoomLevel)
        values.put("max_zoom", layer.maxZoomLevel)
        values.put("crs", layer.srid)
        values.put("uuid", layer.fallbackUrl)
        if (layer.isTiledOverlay) {
            values.put("opacity", layer.opacity)
        }
    }

    protected abstract fun createTileCache(ctx: Context): MapAppContext

    /**
     * Opens its own transaction, which nests inside onUpgrade's when called from there. If any
     * insert or layer creation throws, the error is logged and the transaction ends without being
     * marked successful, so none of these rows are kept.
     */
    fun writeLayers(ctx: Context, dBase: SQLiteDatabase) {
        try {
            val layerClasses = getLayerClasses()
            // One ContentValues instance is shared by every built-in layer row, and is later
            // cleared and reused for the meta row.
            val values = ContentValues()

            dBase.beginTransaction()

            // write layers...
            for (clazz in layerClasses) {
                val layer = instantiateLayer(clazz)
                putLayerValues(ctx, layer, values)

                // Built-in layers get overlay 0; overlays get 1 from their own ContentValues
                // below.
                values.put("overlay", 0)
                dBase.insert("layers", BaseColumns._ID, values)
            }

            // optional overlays
            val overlayClasses = getOverlayClasses()
            overlayClasses?.let {
                // Overlays use a fresh ContentValues, so no key left from the last built-in layer
                // reaches an overlay row.
                val overlayValues = ContentValues()
                for (clazz in overlayClasses) {
                    val layer = instantiateLayer(clazz)
                    putLayerValues(ctx, layer, overlayValues)

                    overlayValues.put("overlay", 1)
                    dBase.insert("layers", BaseColumns._ID, overlayValues)
                }

            }

            // write current version info and time
            values.clear()
            values.put("version", getSchemaVersion())
            values.put("time", System.currentTimeMillis())
            dBase.insert("layers_meta", BaseColumns._ID, values)

            dBase.setTransactionSuccessful()
        } catch (e: Exception) {
            logError(e)
        } finally {
            dBase.endTransaction()
        }
    }

    /**
     * Rewrites the built-in layers when the upgrade crosses the current schema version
     * and restores their hidden state afterwards.
     */
    fun onUpgrade(ctx: Context, db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Rewrites the layers only when the upgrade crosses the schema version. With a schema
        // version of 5: 3→5 and 4→7 rewrite them, while 5→6 and 2→4 do not.
        val schemaVersion = getSchemaVersion()
        if (oldVersion < schemaVersion && newVersion >= schemaVersion) {
            try {
                // Read before the delete, because deleting the built-in rows also removes their
                // hidden flags.
                val hiddenClasses = readHiddenClasses(db)
                db.beginTransaction()
                // Only rows with user_defined other than 1 are deleted; the user's own layers and
                // their flags survive.
                db.delete("layers", "user_defined !=?", arrayOf("1"))
                writeLayers(ctx, db)
                // Hidden flags are restored by class name. A class that is no longer among the
                // layer classes matches no row and is skipped without error.
                if (hiddenClasses.isNotEmpty()) {
                    // A failure while restoring flags is only logged. The outer transaction is
                    // still marked successful, so the new layers are kept even if some flags stay
                    // unrestored.
                    try {
                        val values = ContentValues()
                        values.put("hidden", 1)
                        for (className in hiddenClasses) {
                            db.update("layers", values, "class=?", arrayOf(className))
                        }
                    } catch (e: Exception) {
                        logError(e)
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Closes the tile cache and drops both cached objects, then notifies the downloader if one is
     * set. The style provider is only dropped, not closed.
     */
    open fun release() {
        tileCache?.let {
            it.close()
            tileCache = null
        }

        styleProvider?.let {
            styleProvider = null
        }

        downloader?.onDisabled()
    }

    /**
     * Drops the cached plug-in registry and projections, so they are built again (with the
     * plug-ins installed now) on next use. Holders of the old registry keep it.
     */
    fun refresh() {
        // Takes the same lock that the lazy getters use for creation, so clearing cannot
        // interleave with a cache being built.
        synchronized(this) {
            tileCache = null
            styleProvider = null
        }
    }

    abstract fun createDownloader(app: Application): MapExtension

    /** The root folder below which the tile caches are stored. */
    open fun getCacheRoot(ctx: Context): java.io.File = AppUtils.getRootStorageDir(ctx)

    open fun getStore(): Store {
        return store
    }

    open fun getLegend(ctx: Context): LayerRepository {
        return LayerDatabase.getInstance(ctx)
    }

    companion object {}

    private var tileCache: MapAppContext? = null
    open fun getDescription(): String? {
        return description
    }

    /**
     * Double-checked creation. The first check avoids the lock once a cache exists. The check
     * under the lock lets a thread that waited reuse the cache another thread just built, instead
     * of calling createTileCache a second time.
     */
    fun getTileCache(ctx: Context): MapAppContext {
        tileCache?.let {
            return it
        }

        synchronized(this) {
            tileCache?.let {
                return it
            }
            tileCache = createTileCache(ctx)
            return tileCache!!
        }
    }

    /** Version of the bundled cities database (a higher one replaces the installed copy). */
    open val dbVersion: Int
        get() = getSchemaVersion()

    open fun getDefaultZoomLevels(): Array<Int>? {
        return zoomLevels
    }

    open fun getIds(): Array<Int> = emptyArray()

    open fun getActivityClass(): Class<*> {
        return activityClass
    }

    fun getTcInfoClassNames(): List<String> {
        return tcInfoClassNames
    }

    open fun getSortOrder(): Int {
        return sortOrder
    }

    abstract fun supportsBulkDownload(): Boolean

    /**
     * Same pattern as getTileCache. The field is copied to a local, so the null check and the
     * return use one value even if refresh clears the field in between.
     */
    fun getStyleProvider(ctx: Context): Proj4Transformer {
        val localProvider = styleProvider
        if (localProvider != null) {
            return localProvider
        }
        synchronized(this) {
            styleProvider?.let {
                return it
            }
            styleProvider = createStyleProvider(ctx)
            return styleProvider!!
        }
    }

    open fun createHelper(activity: Activity): GroupItem? {
        return null
    }

    /** The projection registry of this app (see [getStyleProvider]). */
    fun projectionRegistry(ctx: Context): Proj4Transformer = getStyleProvider(ctx)

    fun getProjectionRegistry(ctx: Context): Proj4Transformer = getStyleProvider(ctx)

    /** The registry of the app's plug-in providers (see [getTileCache]). */
    fun getPluginManager(ctx: Context): MapAppContext = getTileCache(ctx)

    /**
     * getPluginManager, getPluginRegistry and getLabelFinder all return the one cached
     * MapAppContext from getTileCache.
     */
    fun getPluginRegistry(ctx: Context): MapAppContext = getTileCache(ctx)

    fun getLabelFinder(ctx: Context): MapAppContext = getTileCache(ctx)

    /** The EPSG codes of the app's extra coordinate reference systems (see [getDefaultZoomLevels]). */
    fun getEpsgCodes(): Array<Int>? = getDefaultZoomLevels()

    /**
     * Called at most once per cleared state, under the lock in getStyleProvider. Subclasses
     * override it to supply their own registry.
     */
    protected open fun createStyleProvider(ctx: Context): Proj4Transformer {
        return Proj4Transformer.getInstanceLazy()
    }

    var defaultLayerName: String? = null

    private var overlayClass: Class<*>? = null
    private var description: String? = null
    private var downloader: MapExtension? = null
    private var styleProvider: Proj4Transformer? = null
    private var zoomLevels: Array<Int>? = null
    /**
     * Returned as they are by getTcInfoClassNames; the list is built once per provider instance.
     */
    private val tcInfoClassNames: ArrayList<String> = arrayListOf(
            AtlTileCacheInfo.OCMTCInfo::class.java.name,
            AtlTileCacheInfo.OutdoorsTCInfo::class.java.name,
            AtlTileCacheInfo.LandscapeTCInfo::class.java.name
    )
    private val activityClass: Class<*> = MapAppStartActivity2::class.java
    private val store = Store()
    private val sortOrder: Int = 2

    // Callers name some members in other ways; these delegate to the one implementation.

    /** The activity that plays a track animation; none by default. */
    open val trackAnimationActivity: Class<*>?
        get() = null

    abstract class Config

    abstract fun findLayerClass(key: String): Class<*>?

    /** Debug hook of the route list (menu item 20); app specifics may override it. */
    open fun runDebugAction() {}

    /** Forgets the cached app specifics; the next MapSettings lookup finds them anew. */
    fun clearSpecifics() {
        MapSettings.reset()
    }

    /**
     * A menu entry supplied by createMenuFactory: getTitle gives its text, and performAction runs
     * when it is picked.
     */
    abstract class LayerMenuItem {
        abstract fun getTitle(context: Context): String
        abstract fun performAction(activity: Activity)
    }
}
