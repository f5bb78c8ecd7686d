/*
 * Supplies the Australia app's settings to the shared map framework by overriding the hooks of
 * InAppReviewFeature: route providers, layer classes looked up by key, overlay and activity
 * classes, zoom levels, schema version, main activity and the store Uri. The framework calls the
 * create methods to build helpers, plugins, checks and the downloader. createConfigHelper keeps
 * the session it builds until release clears it. Some layer classes are loaded by name, and a
 * class that cannot be loaded is logged and gives null.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.dynamicmodule.ReflectiveInitializer
import app.dynamicmodule.ReflectiveRunCheck
import app.routing.MediatorProvider
import app.routing.BRouterOfflineProvider
import app.routing.RouteProvider2
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import app.util.ErrorLog
import cache.MapAppContext
import R.What3WordsGeocoder
import config.LayerIds
import ellero.LayerClassRegistry
import systemcheck.SystemCheckStrings

/**
 * Configuration object for the Australia map app.
 */
class AustraliaMapAppSpecifics : InAppReviewFeature() {

    private val layerProviders: List<RouteProvider2> = listOf(
        MediatorProvider(),
        BRouterOfflineProvider(),
    )

    /**
     * Holds the last session built by createConfigHelper until release clears it.
     */
    private var session: AdBannerProvider? = null

    private val colors: Array<Int> = arrayOf(
        4283,
    )

    private val marketUri: Uri = Uri.parse("market://details?id=com.miberen.australia")

    private val mainActivity: Class<*> = AustraliaMapsActivity::class.java

    private val activityClasses = LayerClassRegistry.activityClasses()

    private val layerClasses = LayerClassRegistry.overlayClasses()

    private val appVersion = 52

    /**
     * Any exception thrown while loading is logged and turned into null, so callers of
     * findLayerClass must handle a null result.
     */
    private fun loadLayerClass(classname: String): Class<out TiledMapLayer>? {
        return try {
            Class.forName(classname) as Class<out TiledMapLayer>
        } catch (e: Exception) {
            ErrorLog.logException(e)
            null
        }
    }

    override fun getDefaultLayers(): List<RouteProvider2> = layerProviders

    /**
     * Keys other than the five listed return null, and the three entries loaded by name also
     * return null when loading fails; "tc.mbtiles", for example, returns a class referenced
     * directly.
     */
    override fun findLayerClass(key: String): Class<*>? {
        return when (key) {
            "tc.mbtiles" -> MBTilesTCInfo::class.java
            "tc.ozi" -> loadLayerClass("com.miberen.mapapp.OZIRenderedTiledMapLayer2")
            "tc.geotiff" -> loadLayerClass("com.miberen.mapapp.GeoTiffRenderedMapLayer")
            "tc.geopdf" -> loadLayerClass("com.miberen.mapapp.GeoPDFRenderedMapLayer")
            "tc.mpsfrg" -> MapsforgeTileCacheInfo::class.java
            else -> null
        }
    }

    override fun getOverlayClasses(): Array<Class<*>> = layerClasses

    /**
     * Registers a geocoder on the shared MapAppContext singleton and returns that singleton, so
     * every call registers on the same instance.
     */
    override fun createTileCache(ctx: Context): MapAppContext {
        val appCtx = MapAppContext.getInstance()
        appCtx.register(What3WordsGeocoder(ctx))
        return appCtx
    }

    override fun release() {
        super.release()
        if (session != null) {
            session = null
        }
    }

    /**
     * Synchronized so construction and assignment are not interleaved; each call builds a new
     * session from two resource strings and replaces the stored one.
     */
    override fun createConfigHelper(ctx: Context): AdController {
        synchronized(this) {
            return AustraliaMapSession(ctx, ctx.getString(LayerIds.keyOne), ctx.getString(LayerIds.keyTwo)).also {
                session = it
            }
        }
    }

    override fun createMenuFactory(): LayerProvider.LayerMenuItem = PremiumShopEntry()

    class PremiumShopEntry : LayerProvider.LayerMenuItem() {

        override fun getTitle(ctx: Context): String {
            return ctx.getString(StringIds.premium_maps)
        }

        override fun performAction(activity: Activity) {
            activity.startActivity(Intent(activity, AustraliaPremiumMapsShopActivity::class.java))
        }
    }

    /**
     * Always reports unlocked; isPendingPurchase starts false but stays writable.
     */
    class AustraliaMapSession(context: Context, layerId1: String, layerId2: String) : AdBannerProvider(context, layerId1, layerId2) {

        override val unlocked: Boolean = true

        override var isPendingPurchase: Boolean = false

    }

    override fun getDefaultZoomLevels(): Array<Int> = colors

    override fun getSchemaVersion(): Int = appVersion

    override fun getMapActivityClass(): Class<*> {
        return mainActivity
    }

    override fun createPlugins(app: Application): Array<LogInitializer> {
        return arrayOf(
            ReflectiveInitializer("com.miberen.mapapp.GDALAppStartInitializer"),
        )
    }

    override fun getLayerClasses(): Array<Class<*>> {
        return activityClasses
    }

    override fun getDataUri(): Uri = marketUri

    /**
     * Starts from the superclass checks, if any, and appends a system check only when a purchase
     * handler exists and reports enabled for index 0.
     */
    override fun createExtensions(app: Application): Array<CheckItem>? {
        val appContext = app.applicationContext

        return mutableListOf<CheckItem>().apply {
            super.createExtensions(app)?.also {
                addAll(it)
            }

            val pa = AppUtils.getPurchaseHandler(app)
            if (pa?.isEnabledFor(appContext, 0) == true) {
                val name = appContext.getString(SystemCheckStrings.title)
                add(ReflectiveRunCheck(appContext, "com.miberen.mapapp.GDALSystemCheck", name))
            }
        }.toTypedArray()
    }

    override fun createDownloader(application: Application): MapExtension = ProUpgradeManager.CONFIG.getOrCreate(application)

}
