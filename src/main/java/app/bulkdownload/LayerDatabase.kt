/*
 * Stores map layer definitions in an SQLite table and turns stored rows into configured
 * TiledMapLayer objects. Queries select rows by the integer flags overlay, hidden, user_defined
 * and cache_intern and map each row to a LayerRecord in queryLayerInfos. buildLayer then
 * instantiates the row's class by reflection, configures it from the record's fields and starts
 * prefetching with this object as the tile listener. Built layers can be cached by row id, and
 * layers whose tiles failed with ERR_NO_NETWORK_RETRY are prefetched again when a connectivity
 * broadcast reports a network. Insert methods write one row per layer kind and read the new row
 * back through getLayerInfo.
 */
package app.bulkdownload

import android.annotation.SuppressLint
import app.bulkdownload.LayerRepository.LayerId
import app.mbtiles.TileSetMetadata
import app.util.FileUtils
import app.util.LogUtil
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.provider.BaseColumns
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BaseTileLayer
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.ErrorHandler
import com.miberen.mapapp.LayerProvider
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.LocalCacheTileLayer
import com.miberen.mapapp.LocalRenderedTileLayer
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.OobTiledMapLayer
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo.BoundingBox
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Acts both as the layer repository and as the TileLoadListener for every layer it builds, so tile
 * results pass through onTileError and onTileLoaded before reaching the registered listener.
 */
class LayerDatabase internal constructor(context: Context) : LayerRepository,
    TiledMapLayer.TileLoadListener {

    /**
     * Only the application context is kept, so this object does not hold on to the Context passed
     * to the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private val appContext: Context = context.applicationContext

    /**
     * Opened once at construction. If the file does not exist yet, LayerDbHelper.onCreate runs
     * here and writes the initial layers.
     */
    private val database: SQLiteDatabase = LayerDbHelper(appContext).writableDatabase

    /**
     * Set in init and cleared by unregisterConnectivity, so unregistering twice does nothing.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null
    /**
     * Layers that reported ERR_NO_NETWORK_RETRY. An entry is added in onTileError and removed only
     * when onTileLoaded reports the same layer.
     */
    private val pendingRetry: HashSet<TiledMapLayer?> = HashSet<TiledMapLayer?>()
    /**
     * There is a single downstream listener, so registerLayerListener replaces any earlier one.
     */
    private var listener: TiledMapLayer.TileLoadListener? = null

    /**
     * The companion passes the constructor reference to LazyValue with a Context as its argument.
     */
    companion object : LazyValue<LayerDatabase, Context>(::LayerDatabase) {
        const val DB_VERSION: Int = 8
        /**
         * The column order here does not matter, because queryLayerInfos looks up every column by
         * name. Each name must exist in the table, though, or getColumnIndexOrThrow throws.
         */
        private val LAYER_COLUMNS = arrayOf<String?>(
            BaseColumns._ID,
            "uuid",
            "label",
            "desc",
            "class",
            "user_defined",
            "overlay",
            "opacity",
            "hidden",
            "favorite",
            "cache_intern",
            "bulkdownload",
            "lc_name",
            "burl",
            "min_zoom",
            "max_zoom",
            "crs",
            "img_ext",
            "bbox",
            "vctrmap_src_fpath",
            "renderConfigJSON",
            "extra"
        )

        /**
         * The broadcast receiver of the current instance is unregistered before the parent reset
         * runs.
         */
        override fun reset() {
            value?.unregisterConnectivity()
            super.reset()
        }
    }

    /**
     * The stored schema version is compared with the layer provider's version. When the provider
     * reports a higher version, its onUpgrade runs on the open database. For example, a stored
     * version 3 against a provider version 5 calls onUpgrade(..., 3, 5). An SQLException is only
     * logged, and the receiver is registered either way.
     */
    init {
        try {
            queryLatestMeta()?.let {
                val style = MapSettings.getSpecifics(context)
                // When layers_meta has no rows, queryLatestMeta returns null and this check is
                // skipped.
                if (style.getSchemaVersion() > it.version) {
                    style.onUpgrade(appContext, database, it.version, style.getSchemaVersion())
                }
            }
        } catch (e: SQLException) {
            LogUtil.logException(e)
        }
        // This registration lasts until the companion reset calls unregisterConnectivity.
        connectivityReceiver = ConnectivityReceiver()
        appContext.registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    /**
     * Re-prefetches every pending layer once a network is available again, with the database as
     * the listener, so the outcome comes back through onTileError or onTileLoaded.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return

            // A missing extra counts as connected. Nothing happens when the no-connectivity flag
            // is set or when no layer is pending.
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            if (!noConnectivity && pendingRetry.isNotEmpty()) {
                for (pending in pendingRetry) {
                    pending!!.prefetch(appContext, this@LayerDatabase)
                }
            }
        }
    }

    /**
     * Clears the field after unregistering, so a second call is a no-op instead of an unregister
     * of a receiver that is no longer registered.
     */
    private fun unregisterConnectivity() {
        connectivityReceiver?.let {
            appContext.unregisterReceiver(it)
            connectivityReceiver = null
        }
    }


    /**
     * Only the no-network-retry error marks a layer for a later retry. Every error, including that
     * one, is still forwarded to the registered listener.
     */
    override fun onTileError(
        tcInfo: TiledMapLayer,
        errCode: TiledMapLayer.TileLoadListener.LoadError,
        errMsg: String?
    ) {
        // Errors are matched by identity here, so only that exact enum constant queues the layer.
        if (errCode === TiledMapLayer.TileLoadListener.LoadError.ERR_NO_NETWORK_RETRY) {
            pendingRetry.add(tcInfo)
        }
        listener?.onTileError(tcInfo, errCode, errMsg)
    }

    /**
     * Returns the visible layers usable as base layer. Layers with an internal
     * cache are only included if [cacheInternal] is *true*.
     */
    fun queryLayers(cacheInternal: Boolean, userLayers: Boolean = false): ArrayList<LayerRecord> {
        // user_defined is matched exactly. The default false therefore returns only rows stored
        // with 0, and true returns only rows stored with 1.
        val userDefined = if(userLayers) "1" else "0"
        // Both branches select overlay 0 or 2 and exclude hidden=1. The false branch additionally
        // drops rows with cache_intern=1.
        return if (cacheInternal) queryLayerInfos(
            "(overlay=? OR overlay=?) AND hidden!=? AND user_defined=?",
            arrayOf("0", "2", "1", userDefined)
        )
        else queryLayerInfos(
            "(overlay=? OR overlay=?) AND hidden!=? AND cache_intern!=? AND user_defined=?",
            arrayOf("0", "2", "1", "1", userDefined)
        )
    }

    /** The visible overlays that are no user layers; the same as [queryUserLayers] with [cacheInternal]. */
    fun queryOverlays(cacheInternal: Boolean): ArrayList<LayerRecord> = queryUserLayers(cacheInternal)

    /**
     * Returns a list of all *visible base layers*.
     */
    private val overlays: ArrayList<LayerRecord>
        get() = queryLayerInfos("overlay=? AND hidden!=?", arrayOf("0", "1"))

    /**
     * Returns a list of all *visible overlay layers*.
     */
    fun queryVisibleOverlays(): ArrayList<LayerRecord> =
        queryLayerInfos("overlay>=? AND hidden!=?", arrayOf("1", "1"))

    /**
     * Find the [LayerRecord] of the layer based on the uuid.
     */
    fun findByUuid(layerUIId: String): LayerRecord? {
        // When several rows share the uuid, the first row of the query result is returned.
        val res = queryLayerInfos("uuid=?", arrayOf(layerUIId))
        return if (res.size < 1) null else res.first()
    }

    /**
     * Find the [LayerRecord] of the layer based on the full
     * qualified classname
     */
    fun findByClassName(layerClassname: String): LayerRecord? {
        // Zero matches and more than one match both give null, so a class name stored twice never
        // resolves here.
        val infoList = queryLayerInfos("class=?", arrayOf(layerClassname))
        return if (infoList.size == 1) infoList.first() else null
    }

    /**
     * Without lockedLayers, the selection is overlay=1, not hidden and user_defined=0, and
     * includeBaseLayers only decides whether cache_intern=1 rows may appear. allowedBaseLayer is
     * used only in the locked branch.
     */
    fun queryUserLayers(
        includeBaseLayers: Boolean,
        lockedLayers: Boolean = false,
        /**
         * Id of a layer to exclude from the result set.
         */
        allowedBaseLayer: Long? = null
    ): ArrayList<LayerRecord> {
        // The locked branch requires hidden=0 exactly, whereas the other branch only excludes
        // hidden=1.
        if (lockedLayers) {
            val result = ArrayList<LayerRecord>()
            if (includeBaseLayers) {
                // Rows with overlay=1 must be user-defined here, while the overlay=2 query below
                // has no user_defined condition. Each partial list has allowedBaseLayer removed
                // before it is appended.
                val overlayLockedLayers = queryLayerInfos("overlay=? AND hidden=? AND user_defined=?", arrayOf("1", "0", "1"))
                result.addAll(removeLayerById(overlayLockedLayers, allowedBaseLayer))
                val baselayerLockedLayers = queryLayerInfos("overlay=? AND hidden=?", arrayOf("2","0"))
                result.addAll(removeLayerById(baselayerLockedLayers, allowedBaseLayer))
            } else {
                // This is the same pair of queries restricted to rows with cache_intern=0.
                val overlayLockedLayers = queryLayerInfos(
                    "overlay=? AND hidden=? AND cache_intern=? AND user_defined=?",
                    arrayOf("1", "0", "0", "1")
                )
                result.addAll(removeLayerById(overlayLockedLayers, allowedBaseLayer))
                val baselayerLockedLayers = queryLayerInfos(
                    "overlay=? AND hidden=? AND cache_intern=?",
                    arrayOf("2", "0", "0")
                )
                result.addAll(removeLayerById(baselayerLockedLayers, allowedBaseLayer))
            }
            return result
        } else {
            // Both selections here require user_defined=0, so user-defined rows never appear in
            // the unlocked branch.
            if (includeBaseLayers) {
                return queryLayerInfos(
                    "overlay=? AND hidden!=? AND user_defined=?",
                    arrayOf<String>("1", "1", "0")
                )
            } else {
                return queryLayerInfos(
                    "overlay=? AND hidden!=? AND cache_intern!=? AND user_defined=?",
                    arrayOf<String>("1", "1", "1", "0")
                )
            }
        }
    }

    /**
     * Returns the row holding the highest version, or null when layers_meta is empty, because
     * max() then yields NULL and no row matches.
     */
    fun queryLatestMeta(): LayerMeta? {
        val projection = arrayOf<String?>(BaseColumns._ID, "version", "time")
        // If several rows share the maximum version, only the first row the cursor returns is
        // used.
        val whereClause = "version=(select max(version) from layers_meta)"
        // The use block closes the cursor on both the early return and the fall-through.
        database.query("layers_meta", projection, whereClause, null, null, null, null).use { c ->
            if (c.moveToFirst()) {
                val idIdx = c.getColumnIndexOrThrow(BaseColumns._ID)
                val verIdx = c.getColumnIndexOrThrow("version")
                val tsIdx = c.getColumnIndexOrThrow("time")
                return LayerMeta(c.getLong(idIdx), c.getInt(verIdx), c.getLong(tsIdx))
            }
        }
        return null
    }

    /**
     * Mutates the passed list in place and returns it. Only the first record with a matching id is
     * removed, and a null id leaves the list unchanged.
     */
    private fun removeLayerById(
        layers: ArrayList<LayerRecord>,
        idToRemove: Long?
    ): ArrayList<LayerRecord> {
        idToRemove?.also { id ->
            val toRemove = layers.firstOrNull { it.id == id }
            if (toRemove != null) {
                layers.remove(toRemove)
            }
        }
        return layers
    }

    /**
     * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
     * lower than the version passed here. Both DB_VERSION constants in this file hold 8.
     */
    class LayerDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "layers.db", null, DB_VERSION) {

        /**
         * Creates every column that the upgrade steps add, so a fresh install at version 8 never
         * runs onUpgrade. Any SQLException is logged, and the database is left at whatever state
         * the failing statement reached.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS layers (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "label TEXT," +
                            "desc TEXT," +
                            "uuid TEXT," +
                            "category TEXT," +
                            "class TEXT," +
                            "burl TEXT," +
                            "img_ext TEXT," +
                            "fileSuffix TEXT," +
                            "lc_name TEXT," +
                            "lc_path TEXT," +
                            "tilesize INTEGER DEFAULT 256," +
                            "min_zoom INTEGER DEFAULT 0," +
                            "max_zoom INTEGER," +
                            "bbox TEXT," +
                            "overlay INTEGER DEFAULT 0," +
                            "opacity INTEGER DEFAULT 100," +
                            "req_scheme TEXT," +
                            "tiling_scheme TEXT," +
                            "cache_intern INTEGER DEFAULT 0," +
                            "bulkdownload INTEGER DEFAULT 0," +
                            "offline INTEGER DEFAULT 0," +
                            "wms INTEGER DEFAULT 0," +
                            "crs TEXT," +
                            "wms_getcaps_url TEXT," +
                            "vctrmap_src_fpath TEXT," +
                            "user_defined INTEGER," +
                            "hidden INTEGER DEFAULT 0," +
                            "order_key INTEGER DEFAULT 0," +
                            "favorite INTEGER DEFAULT 0," +
                            "tcValidTS INTEGER DEFAULT 0," +
                            "renderConfigJSON TEXT," +
                            "extra TEXT" +
                            ");"
                )
                // Table of schema versions read by queryLatestMeta; its maximum version decides
                // whether the provider's upgrade runs in init.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS layers_meta (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "version INTEGER NOT NULL, " +
                            "time INTEGER, sdi TEXT" +
                            ");"
                )

                // The initial layer rows come from the provider and are written through the same
                // db handle that created the tables.
                provider.writeLayers(context, db)
            } catch (e: SQLException) {
                LogUtil.logException(e)
            }
        }

        /**
         * Each step runs when its target version lies in the range above oldVersion and up to
         * newVersion. Upgrading from 2 to 8 therefore applies the steps for 3, 4, 5, 6, 7 and 8 in
         * order, while upgrading from 6 to 8 applies only the steps for 7 and 8.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Each step adds one or two columns that onCreate already defines, so the schema of an
            // upgraded database matches a fresh one.
            if (oldVersion < 3 && newVersion >= 3) {
                LogUtil.logMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE layers ADD COLUMN vctrmap_src_fpath TEXT;")
            }

            if (oldVersion < 4 && newVersion >= 4) {
                // This step adds two columns inside a transaction, so if one ALTER fails, neither
                // column is kept. The other steps run without a transaction.
                db.beginTransaction()
                try {
                    LogUtil.logMessage("Upgrading database from version $oldVersion to $newVersion")

                    db.execSQL("ALTER TABLE layers ADD COLUMN tcValidTS INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE layers ADD COLUMN renderConfigJSON TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                LogUtil.logMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE layers ADD COLUMN desc TEXT;")
            }

            if (oldVersion < 6 && newVersion >= 6) {
                LogUtil.logMessage("Upgrading database from version $oldVersion to $newVersion")
                // SQLite accepts ADD without the COLUMN keyword, so this statement is equivalent
                // to the other steps.
                db.execSQL("ALTER TABLE layers ADD opacity INTEGER DEFAULT 100;")
            }

            if (oldVersion < 7 && newVersion >= 7) {
                LogUtil.logMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE layers ADD COLUMN uuid TEXT;")
            }
            if (oldVersion < 8 && newVersion >= 8) {
                LogUtil.logMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE layers ADD COLUMN favorite INTEGER DEFAULT 0;")
            }
        }

        /**
         * These are initialised during construction, which finishes before writableDatabase can
         * trigger onCreate.
         */
        private val context: Context = ctx
        private val provider: LayerProvider = MapSettings.getSpecifics(ctx)

        companion object {
            private const val DB_VERSION = 8
        }
    }

    /**
     * A row of the layers table in memory. Only id, label and className are fixed at construction;
     * every other field is filled by queryLayerInfos.
     */
    class LayerRecord(val id: Long, val label: String, val className: String?) {
        var uuid: String? = null
        var desc: String? = null

        var userDefined: Boolean = false

        var overlay: Boolean = false
        var favorite: Boolean = false
        var layerType: TiledMapLayer.LayerType = TiledMapLayer.LayerType.BaseLayer
        /**
         * Keeps this default of 100 unless the row is an overlay or BaseLayerAndOverlay, since
         * queryLayerInfos reads the opacity column only for those.
         */
        var opacity: Float = 100f

        var hidden: Boolean = false
        var cacheIntern: Boolean = false
        var bulkDownload: Boolean = false

        var lcName: String? = null
        var burl: String? = null

        var minZoom: Int = 0
        var maxZoom: Int = 0
        /**
         * Fixed at 256 and not read from the tilesize column.
         */
        val tileSize: Int = 256

        /**
         * Holds the integer parsed from the crs column. A missing or non-numeric value leaves
         * 3857.
         */
        var crs: Int = 3857

        var imgExt: String? = null

        var bbox: BoundingBox? = null

        var vctrmapSrcPath: String? = null

        var renderConfigJson: String? = null

        var extra: String? = null

        /**
         * Equality uses id, label and className only, so two records that differ only in mutable
         * fields such as hidden or opacity are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is LayerRecord) {
                if (this.id != other.id) return false
                if (this.label != other.label) return false
                if (this.className != other.className) return false
                return true
            }
            return false
        }

        /**
         * Built from the same three fields that equals compares, which keeps hashing consistent
         * with equality.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + label.hashCode()
            result = 31 * result + (className?.hashCode() ?: 0)
            return result
        }

        /**
         * Returns only the label.
         */
        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Holds one layers_meta row. The stored version is what init compares against the provider's
     * schema version.
     */
    class LayerMeta(private val id: Long, val version: Int, val time: Long)

    /**
     * Returns null for a blank or null class name, and also when any step throws, such as an
     * unknown class, a failed checkNotNull, a non-null assertion on a missing field or a JSON
     * error. The exception is logged in that case.
     */
    private fun buildLayer(
        context: Context,
        config: LayerRecord,
        errorHandler: ErrorHandler
    ): TiledMapLayer? {
        val ctx = context.applicationContext
        try {
            val className = config.className
            // The class name comes from the row, and the provider is asked to create an instance
            // of that class.
            if (className != null && !className.isBlank()) {
                val style = MapSettings.getSpecifics(ctx)
                @Suppress("UNCHECKED_CAST")
                val layer = style.instantiateLayer(Class.forName(className) as Class<TiledMapLayer>)
                // The row id is stored in lastModified. openTiledMapLayer compares that value with
                // row ids to skip the layer that just failed.
                layer.lastModified = config.id
                layer.fallbackUrl = config.uuid
                // A layer that reports itself initialised is not configured from the row again,
                // but it still gets its type, opacity and prefetch below.
                if (!layer.isInitialized()) {
                    if (layer is CustomWMSTiledMapLayer) {
                        // The first matching type wins, so a class that matches several checks is
                        // configured by the earliest branch.
                        checkNotNull(config.extra) { "No extra defined !" }
                        val wmsCfg: CustomWMSTiledMapLayer.WmsLayerConfig = checkNotNull(
                            CustomWMSTiledMapLayer.WmsLayerConfig.fromJson(config.extra!!)
                        ) { "No extra defined !" }
                        layer.applyConfig(
                            ctx, CustomWMSTiledMapLayer.WmsInitConfig(
                                wmsExtra = wmsCfg,
                                label = config.label,
                                localCacheName = config.lcName!!,
                                imgFileExt = config.imgExt,
                                minZoom = config.minZoom,
                                maxZoom = config.maxZoom,
                                tileSize = config.tileSize,
                                tiledOverlay = config.overlay
                            ),
                            errorHandler
                        )
                    } else if (layer is CustomTileCacheInfo) {
                        // The extra JSON must contain urlScheme, and urlSuffix is optional. This
                        // is the shape that insertTileCacheLayer writes.
                        val json = JSONObject(config.extra)
                        val urlScheme = json.getString("urlScheme")
                        val urlSuffix = if (json.has("urlSuffix")) json.getString("urlSuffix") else null
                        layer.applyConfig(
                            ctx, CustomTileCacheInfo.TileCacheConfig(
                                urlScheme,
                                config.burl!!,
                                urlSuffix,
                                config.label,
                                config.lcName!!,
                                config.imgExt,
                                config.bbox,
                                config.minZoom,
                                config.maxZoom,
                                256,
                                config.bulkDownload,
                                config.overlay
                            ),
                            errorHandler
                        )
                    } else if (layer is LocalCacheTileLayer) {
                        // This branch passes an empty URL and takes its tiles from the stored
                        // cache name.
                        layer.applyConfig(
                            ctx, TiledMapLayer.LayerConfig(
                                "",
                                config.label,
                                config.lcName,
                                config.imgExt,
                                config.minZoom,
                                config.maxZoom,
                                256,
                                config.bulkDownload,
                                config.overlay
                            ), errorHandler
                        )
                    } else if (layer is LocalRenderedTileLayer) {
                        val rootStorageDir = AppUtils.getRootStorageDir(ctx)
                        layer.applyConfig(
                            ctx, LocalRenderedTileLayer.InitConfig(
                                ctx.applicationContext as Application,
                                config.vctrmapSrcPath,
                                config.label,
                                rootStorageDir,
                                config.lcName,
                                config.imgExt,
                                config.bbox,
                                config.minZoom,
                                config.maxZoom,
                                config.tileSize,
                                config.renderConfigJson,
                                config.extra
                            ).also { init ->
                                init.styleProviderListener = style.getStyleProvider(ctx)
                            },
                            errorHandler
                        )
                    } else if (layer is BaseTileLayer) {
                        // When the row has no bbox, the world bounding box is used.
                        layer.applyConfig(
                            ctx, BaseTileLayer.FileLayerConfig(
                                config.vctrmapSrcPath,
                                config.bbox ?: BoundingBox.world(),
                                config.label,
                                config.imgExt,
                                config.minZoom,
                                config.maxZoom,
                                config.tileSize,
                                config.extra
                            ), errorHandler
                        )
                    } else {
                        // In this fallback branch, the bulk-download flag passed on is the inverse
                        // of cache_intern, whereas the other branches pass the bulkdownload
                        // column.
                        layer.applyConfig(
                            ctx, TiledMapLayer.LayerConfig(
                                config.burl ?: "",
                                config.label,
                                config.lcName,
                                config.imgExt,
                                config.minZoom,
                                config.maxZoom,
                                256,
                                !config.cacheIntern, config.overlay
                            ),
                            errorHandler
                        )
                    }
                }
                layer.layerType = config.layerType
                // Base layers keep their own opacity; the stored value is applied only to the
                // other layer types.
                if (config.layerType != TiledMapLayer.LayerType.BaseLayer) {
                    layer.opacity = config.opacity
                }
                if (layer is OobTiledMapLayer) {
                    layer.attachContext(appContext)
                }
                // Prefetch starts immediately for every built layer. Tile results are routed
                // through this object, so no-network failures get queued for retry.
                layer.prefetch(appContext, this)
                return layer
            }
            return null
        } catch (t: Exception) {
            LogUtil.logException(t)
            return null
        }
    }

    /**
     * Maps each matching row to a LayerRecord. An empty result gives an empty list, not null.
     */
    override fun queryLayerInfos(
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): ArrayList<LayerRecord> {
        val layers = ArrayList<LayerRecord>()
        val c = database.query(
            "layers", LAYER_COLUMNS,
            selection, selectionArgs, null, null,
            sortOrder
        )

        c.use {
            if (c.moveToFirst()) {
                do {
                    val itemId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                    val itemLabel = c.getString(c.getColumnIndexOrThrow("label"))
                    val className = c.getString(c.getColumnIndexOrThrow("class"))
                    val info = LayerRecord(itemId, itemLabel, className)
                    info.uuid = c.getString(c.getColumnIndexOrThrow("uuid"))
                    info.desc = c.getString(c.getColumnIndexOrThrow("desc"))
                    info.userDefined = c.getInt(c.getColumnIndexOrThrow("user_defined")) > 0
                    // The overlay column is used as an index into LayerType.entries. Any value
                    // above 0 also sets overlay true, so rows stored with 2 count as overlays
                    // here.
                    val lt = c.getInt(c.getColumnIndexOrThrow("overlay"))
                    info.overlay = lt > 0
                    info.favorite = c.getInt(c.getColumnIndexOrThrow("favorite")) > 0
                    // A stored value outside the enum range throws here, and the exception escapes
                    // this method.
                    info.layerType = TiledMapLayer.LayerType.entries[lt]
                    // Opacity is read only for these layer types. Other rows keep the record's
                    // default of 100.
                    if (info.overlay || info.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
                        info.opacity = c.getInt(c.getColumnIndexOrThrow("opacity")).toFloat()
                    }
                    info.hidden = c.getInt(c.getColumnIndexOrThrow("hidden")) > 0

                    info.cacheIntern = c.getInt(c.getColumnIndexOrThrow("cache_intern")) > 0
                    info.bulkDownload = c.getInt(c.getColumnIndexOrThrow("bulkdownload")) > 0

                    info.lcName = c.getString(c.getColumnIndexOrThrow("lc_name"))
                    info.burl = c.getString(c.getColumnIndexOrThrow("burl"))

                    info.minZoom = c.getInt(c.getColumnIndexOrThrow("min_zoom"))
                    info.maxZoom = c.getInt(c.getColumnIndexOrThrow("max_zoom"))

                    // For example, "4326" gives 4326, while null, an empty string or "EPSG:4326"
                    // gives 3857.
                    info.crs = c.getString(c.getColumnIndexOrThrow("crs")).let { crsStr ->
                        (crsStr?.let { it.toIntOrNull() } ?: 3857)
                    }
                    info.imgExt = c.getString(c.getColumnIndexOrThrow("img_ext"))

                    info.vctrmapSrcPath = c.getString(c.getColumnIndexOrThrow("vctrmap_src_fpath"))

                    // A bbox that cannot be parsed is logged and leaves bbox null instead of
                    // dropping the row.
                    val bboxTxt = c.getString(c.getColumnIndexOrThrow("bbox"))
                    if (bboxTxt != null) {
                        try {
                            info.bbox = BoundingBox.parse(bboxTxt)
                        } catch (e: Exception) {
                            LogUtil.logException(e)
                        }
                    }

                    info.renderConfigJson = c.getString(c.getColumnIndexOrThrow("renderConfigJSON"))
                    info.extra =
                        c.getString(c.getColumnIndexOrThrow("extra"))

                    layers.add(info)
                } while (c.moveToNext())
            }
        }
        return layers
    }

    override fun registerLayerListener(listener: TiledMapLayer.TileLoadListener?) {
        this.listener = listener
    }

    /**
     * Removes the row and any cached layer built from it. Later calls to getTiledMapLayer for this
     * id find no row and return null.
     */
    override fun removeLayer(layerId: LayerId) {
        database.delete("layers", "_id=?", arrayOf(layerId.longId.toString()))
        // The lock is the same one that getTiledMapLayer holds while it builds and caches layers.
        synchronized(layerCache) { layerCache.remove(layerId.longId) }
    }

    override fun setLayerVisible(layerId: LayerId, visible: Boolean) {
        setIntColumn(layerId, "hidden", if (visible) 0 else 1)
    }

    /**
     * Locking stores the BaseLayerAndOverlay ordinal and unlocking the BaseLayer ordinal. Both
     * reset opacity to 50, which is then also applied to a cached layer object.
     */
    override fun setLayerLocked(layerId: LayerId, locked: Boolean) {
        val lt = if (locked) TiledMapLayer.LayerType.BaseLayerAndOverlay else TiledMapLayer.LayerType.BaseLayer
        val cv = ContentValues()
        cv.put("overlay", lt.ordinal)
        cv.put("opacity", 50)
        fillContentValues(layerId, cv)
        if (layerCache.containsKey(layerId.longId)) {
            layerCache[layerId.longId]?.also { layer ->
                layer.layerType = lt
                layer.opacity = 50f
            }
        }
    }

    /**
     * Returns null unless exactly one row has the id. This includes the case where an insert
     * failed and returned -1.
     */
    override fun getLayerInfo(layerId: LayerId): LayerRecord? {
        val res = queryLayerInfos("_id=?", arrayOf(layerId.longId.toString()))
        if (res.size == 1) {
            return res.first()
        }
        return null
    }


    /**
     * Maps row id to built layer. Only getTiledMapLayer fills it, and it is accessed under its own
     * monitor there and in removeLayer.
     */
    private val layerCache = HashMap<Long, TiledMapLayer>()

    /**
     * The whole lookup, the build and the parent resolution run under the cache lock, so
     * concurrent calls for uncached ids run one after the other.
     */
    override fun getTiledMapLayer(
        ctx: Context,
        layerId: LayerId,
        p: ErrorHandler?
    ): TiledMapLayer? {
        val lId = layerId.longId
        var errorHandler = p
        // Without a caller handler, a fresh one is used, so build errors are not visible to the
        // caller.
        if (errorHandler == null) {
            errorHandler = ErrorHandler()
        }
        synchronized(layerCache) {
            if (!layerCache.containsKey(lId)) {
                // An id with no row or with several rows returns null, and nothing is cached.
                val info: LayerRecord = getLayerInfo(layerId) ?: return null
                val layer = buildLayer(ctx, info, errorHandler)
                // if it is a Tile-overlay we will not have a parent (base-) layer!
                if (layer != null && !layer.isTiledOverlay) {
                    layer.attribution?.also { parentClass ->
                        findByClassName(parentClass)?.also { parentInfo ->
                            layer.parent = buildLayer(ctx, parentInfo, errorHandler)
                        }
                    }
                }

                // A layer is cached only if it is not downloadable, not a BaseTileLayer and built
                // without errors. All other layers are rebuilt, and prefetched again, on every
                // call.
                if (layer != null && !layer.isDownloadable && layer !is BaseTileLayer) {
                    if (!errorHandler.hasErrors()) {
                        layerCache[lId] = layer
                    }
                }
                return layer
            } else {
                return layerCache[lId]
            }
        }
    }

    /**
     * Finds the layer by uuid. It builds a new layer and its parent on every call and never uses
     * or fills the cache.
     */
    override fun getTiledMapLayerByName(
        ctx: Context,
        layerUUID: String,
        p: ErrorHandler?
    ): TiledMapLayer? {
        // A null handler is replaced by a local one, so errors are not reported back to the
        // caller.
        val errorHandler = p ?: ErrorHandler()
        val info: LayerRecord? = findByUuid(layerUUID)
        return if (info != null) {
            val layer = buildLayer(ctx, info, errorHandler)
            // if it is a Tile-overlay we will not have a parent (base-) layer!
            if (layer != null && !layer.isTiledOverlay) {
                layer.attribution?.also { parentClass ->
                    findByClassName(parentClass)?.also { parentInfo ->
                        layer.parent = buildLayer(ctx, parentInfo, errorHandler)
                    }
                }
            }
            layer
        } else null
    }

    /**
     * Returns true only when the row exists and hidden is 0. A missing row and a hidden row both
     * give false.
     */
    override fun isLayerPresent(layerId: LayerId): Boolean {
        val projection = arrayOf<String?>(BaseColumns._ID, "hidden")
        val selection = BaseColumns._ID + "=?"
        val selectionArgs = arrayOf(
            layerId.longId.toString()
        )

        val c = database.query(
            "layers",
            projection,
            selection,
            selectionArgs,
            null,
            null,
            BaseColumns._ID + " ASC"
        )

        c.use {
            if (c.moveToFirst()) {
                return c.getInt(c.getColumnIndexOrThrow("hidden")) == 0
            }
        }

        return false
    }

    /**
     * Export the database to the given folder.
     */
    override fun exportLayerFile(outDir: File): File {
        // Copies the database file as it is on disk into outDir under its own file name. An
        // existing file of that name in outDir is passed to copyFile, and its handling depends on
        // copyFile.
        val dbFile: File = appContext.getDatabasePath("layers.db")
        val of: File = File(outDir, dbFile.name)
        FileUtils.copyFile(dbFile, of)
        return of
    }

    /**
     * Updates the row with the given id with the values. Nothing is written when no row matches.
     */
    override fun fillContentValues(layerId: LayerId, values: ContentValues) {
        database.update(
            "layers",
            values,
            BaseColumns._ID + "=?",
            arrayOf(
                layerId.longId.toString()
            )
        )
    }

    /**
     * cache_intern is always the inverse of bulkDownload. The extra JSON holds urlScheme and, when
     * present, urlSuffix, which buildLayer reads back for CustomTileCacheInfo rows.
     */
    @Throws(JSONException::class)
    override fun insertTileCacheLayer(
        ctx: Context,
        tileCache: CustomTileCacheInfo,
        bulkDownload: Boolean,
        overlay: Boolean,
        bbox: BoundingBox?
    ): LayerRecord? {
        val cv = ContentValues()
        cv.put("class", tileCache.javaClass.getName())
        cv.put("burl", tileCache.baseUrl)
        cv.put("user_defined", 1)
        cv.put("label", tileCache.getLocalizedName(ctx))
        cv.put("lc_name", tileCache.cachePath)
        cv.put("img_ext", tileCache.imgFileExt)
        cv.put("min_zoom", tileCache.minZoomLevel)
        cv.put("max_zoom", tileCache.maxZoomLevel)
        cv.put("tilesize", 256)
        // For example, bulkDownload=true stores cache_intern 0 and bulkdownload 1, so
        // queryLayers(false) still lists the row.
        cv.put("cache_intern", if (bulkDownload) 0 else 1)
        cv.put("bulkdownload", if (bulkDownload) 1 else 0)
        cv.put("overlay", if (overlay) 1 else 0)
        cv.put("offline", 1)
        cv.put("category", "Tileserver")
        cv.put("uuid", UUID.randomUUID().toString())
        if (bbox != null) {
            cv.put("bbox", bbox.toSerialString())
        }
        // A JSONException from building this object propagates to the caller, and in that case no
        // row is inserted.
        val urlConfig = tileCache.urlConfig
        val extra = JSONObject()
        val urlSuffix = urlConfig.urlSuffix
        if (urlSuffix != null) {
            extra.put("urlSuffix", urlSuffix)
        }
        extra.put("urlScheme", urlConfig.urlScheme)
        cv.put("extra", extra.toString())
        val id: Long = database.insert("layers", BaseColumns._ID, cv)
        return getLayerInfo(LayerId(id))
    }

    /**
     * The caller decides user_defined, and the tile size comes from the layer. cache_intern is
     * always 0 and bulkdownload always 1.
     */
    fun insertLocalLayer(
        tcInfo: BaseTileLayer,
        srcFile: File?,
        label: String,
        imgExt: String?,
        bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        extraData: String?,
        userDefined: Boolean
    ): LayerRecord? {
        val cv = ContentValues()
        cv.put("class", tcInfo.javaClass.getName())
        if (srcFile != null) cv.put("vctrmap_src_fpath", srcFile.absolutePath)
        cv.put("user_defined", if (userDefined) 1 else 0)
        cv.put("label", label)
        if (imgExt != null) cv.put("img_ext", imgExt)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", tcInfo.tileSizePx)
        cv.put("cache_intern", 0)
        cv.put("bulkdownload", 1)
        cv.put("offline", 1)
        cv.put("category", "Local")
        cv.put("uuid", UUID.randomUUID().toString())
        if (bbox != null) {
            cv.put("bbox", bbox.toSerialString())
        }
        if (extraData != null) cv.put("extra", extraData)

        val id: Long = database.insert("layers", BaseColumns._ID, cv)
        return getLayerInfo(LayerId(id))
    }

    /**
     * The label and cache name come from the config texts when they are set, otherwise from the
     * layer. cache_intern is not written, so the column default of 0 applies.
     */
    fun insertWmsLayer(
        ctx: Context,
        wmsLayer: CustomWMSTiledMapLayer,
        addWMSExtra: CustomWMSTiledMapLayer.WmsLayerConfig
    ): LayerRecord? {
        val cv = ContentValues()
        cv.put("class", wmsLayer.javaClass.getName())
        cv.put("user_defined", 1)
        cv.put("burl", wmsLayer.baseUrl)
        cv.put("bbox", wmsLayer.computeBounds().toSerialString())
        // A null firstText falls back to the layer's localised name, and a null secondText falls
        // back to the layer's cache path.
        cv.put("label", addWMSExtra.firstText ?: wmsLayer.getLocalizedName(ctx))
        cv.put("lc_name", addWMSExtra.secondText ?: wmsLayer.cachePath)
        cv.put("img_ext", wmsLayer.imgFileExt)
        cv.put("min_zoom", wmsLayer.minZoomLevel)
        cv.put("max_zoom", wmsLayer.maxZoomLevel)
        cv.put("tilesize", wmsLayer.tileSizePx)
        // The Boolean from isTiledOverlay is written into the integer overlay column.
        cv.put("overlay", wmsLayer.isTiledOverlay)
        cv.put("bulkdownload", 1)
        cv.put("category", "WMS")
        cv.put("uuid", UUID.randomUUID().toString())
        // If toJson fails, the row is inserted without extra, and buildLayer's checkNotNull then
        // fails for this layer, which makes it return null.
        try {
            cv.put("extra", addWMSExtra.toJson())
        } catch (e: JSONException) {
            LogUtil.logException(e)
        }
        val id: Long = database.insert("layers", BaseColumns._ID, cv)
        return getLayerInfo(LayerId(id))
    }

    /**
     * This row gets no uuid, so findByUuid and getTiledMapLayerByName cannot find it. overlay and
     * cache_intern take their column defaults of 0.
     */
    fun insertLocalCache(
        ctx: Context,
        localLayer: LocalCacheTileLayer,
        localCacheDir: File
    ): LayerRecord? {
        // lc_name stores the absolute path of the given directory, not a cache name.
        val cv = ContentValues()
        cv.put("class", localLayer.javaClass.getName())
        cv.put("user_defined", 1)
        cv.put("label", localLayer.getLocalizedName(ctx))
        cv.put("lc_name", localCacheDir.absolutePath)
        cv.put("img_ext", localLayer.imgFileExt)
        cv.put("min_zoom", localLayer.minZoomLevel)
        cv.put("max_zoom", localLayer.maxZoomLevel)
        cv.put("tilesize", 256)
        cv.put("bulkdownload", 0)
        cv.put("category", "Cache")
        val id: Long = database.insert("layers", BaseColumns._ID, cv)
        return getLayerInfo(LayerId(id))
    }

    /**
     * @param vectorMapFile     The vector-map containing the geo-data.
     * @param label             The name of the new layer.
     * @param bulkDownload      Flag if bulk-download should be enabled.
     * @param lcName            The cache name to use.
     * @param renderConfigJson  The render configuration as JSON.
     * @param layerExtra        Further layer parameters.
     */
    fun insertRenderedLayer(
        localRenderedTileCache: LocalRenderedTileLayer,
        vectorMapFile: File,
        label: String,
        bulkDownload: Boolean,
        lcName: String,
        imgTileFExt: String,
        prefetchBbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        renderConfigJson: String?,
        layerExtra: String?,
    ): LayerRecord? {
        // The bbox is stored for prefetching only when one is given. The render config and extra
        // are written only when they are not null.
        val cv = ContentValues()
        cv.put("class", localRenderedTileCache.javaClass.getName())
        cv.put("vctrmap_src_fpath", vectorMapFile.absolutePath)
        cv.put("user_defined", 1)
        cv.put("label", label)
        cv.put("lc_name", lcName)
        cv.put("img_ext", imgTileFExt)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", 256)
        // cache_intern is the inverse of bulkDownload, the same rule insertTileCacheLayer follows.
        cv.put("cache_intern", if (bulkDownload) 0 else 1)
        cv.put("bulkdownload", if (bulkDownload) 1 else 0)
        cv.put("offline", 1)
        cv.put("category", "Local")
        cv.put("uuid", UUID.randomUUID().toString())
        if (prefetchBbox != null) {
            cv.put("bbox", prefetchBbox.toSerialString())
        }
        if (renderConfigJson != null) cv.put(
            "renderConfigJSON",
            renderConfigJson
        )
        if (layerExtra != null) {
            cv.put("extra", layerExtra)
        }
        val id: Long = database.insert("layers", BaseColumns._ID, cv)
        return getLayerInfo(LayerId(id))
    }

    /**
     * The source file path goes into vctrmap_src_fpath. No img_ext or lc_name is written, and a
     * bbox is always stored.
     */
    private fun insertMbTilesLayer(
        info: MBTilesTCInfo,
        srcFile: File,
        label: String,
        bbox: BoundingBox,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int,
    ): LayerRecord? {
        val cv = ContentValues()
        cv.put("class", info.javaClass.getName())
        cv.put("vctrmap_src_fpath", srcFile.absolutePath)
        cv.put("user_defined", 1)
        cv.put("label", label)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", tileSize)
        cv.put("cache_intern", 0)
        cv.put("bulkdownload", 1)
        cv.put("offline", 1)
        cv.put("category", "Local")
        cv.put("uuid", UUID.randomUUID().toString())
        // bbox is not nullable here, so every MBTiles row has bounds.
        cv.put("bbox", bbox.toSerialString())

        val id = database.insert("layers", BaseColumns._ID, cv)
        return getLayerInfo(LayerId(id))
    }

    /**
     * When the metadata has no bounds, the fallback box is stored instead.
     */
    fun insertMbTilesInfo(
        mbTilesFile: File,
        label: String,
        mbInfo: TileSetMetadata
    ): LayerRecord? {
        val info = MBTilesTCInfo()
        // A new MBTilesTCInfo is created only so that its class name can be written into the class
        // column.
        return insertMbTilesLayer(
            info, mbTilesFile, label,
            mbInfo.bounds ?: mbInfo.fallbackBbox,
            mbInfo.minZoom,
            mbInfo.maxZoom,
            mbInfo.tileSize
        )
    }

    /**
     * The fractional part is dropped, so 75.9 is stored as 75.
     */
    override fun setLayerOpacity(layerId: LayerId, opacity: Float) {
        setIntColumn(layerId, "opacity", opacity.toInt())
    }

    /**
     * The enabled state is written into the favorite column.
     */
    override fun setLayerEnabled(layerId: LayerId, enabled: Boolean) {
        val cv = ContentValues()
        cv.put("favorite", enabled)
        fillContentValues(layerId, cv)
    }

    /**
     * Writes a single integer column of the row with the given id.
     */
    private fun setIntColumn(layerId: LayerId, columnName: String, value: Int) {
        val cv = ContentValues()
        cv.put(columnName, value)
        fillContentValues(layerId, cv)
    }

    /**
     * A successful tile removes the layer from the retry set before the listener is told.
     */
    override fun onTileLoaded(tcInfo: TiledMapLayer, message: String?) {
        if (pendingRetry.contains(tcInfo)) {
            pendingRetry.remove(tcInfo)
        }
        listener?.onTileLoaded(tcInfo, message)
    }

    /**
     * Tries the requested layer first. When that fails, and unprotectedOverlays is set, it falls
     * back to a visible row with overlay=0.
     */
    override fun openTiledMapLayer(
        ctx: Context,
        layerId: LayerId,
        unprotectedOverlays: Boolean,
        fallbackErrorHandler: ErrorHandler?
    ): TiledMapLayer? {
        var tcTmp: TiledMapLayer? = null
        try {
            // An id of -1 skips the direct lookup and goes straight to the fallback.
            if (layerId.longId != -1L) {
                tcTmp = getTiledMapLayer(ctx, layerId, fallbackErrorHandler)
                // With a null handler, the check counts as no errors, so any non-null layer is
                // returned. With a handler, a layer is returned only if the handler has no errors.
                if (tcTmp != null && (fallbackErrorHandler?.hasErrors()) != true) {
                    return tcTmp
                }
            }
        } catch (t: Exception) {
            LogUtil.logException(t)
        }

        // A row is skipped when its id equals the failed layer's lastModified. For example, when
        // row 5 failed and the candidates are 5 and 7, layer 7 is returned.
        if (unprotectedOverlays) {
            for (it in overlays) {
                // The first row that is not skipped is returned, even when building it gives null;
                // later rows are not tried.
                if (tcTmp == null || tcTmp.lastModified != it.id) {
                    return getTiledMapLayer(ctx, LayerId(it.id), fallbackErrorHandler)
                }
            }
        }
        return null
    }
}
