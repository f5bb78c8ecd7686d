/*
 * Decides from Google Play purchases whether the pro tier is unlocked, and lets the user install
 * and start an on-demand module. The companion CONFIG holds shared static state: the
 * layer-class-to-SKU map, the proSkus list copied from it, and the last purchased SKU. It also
 * builds the billing key and the SKU list passed to the GoogleIabManager constructor. onOwnedSkus
 * and onResult both set the purchased flags and Pro entitlement when an owned SKU is in proSkus.
 * startAction registers an install completion callback before showing the install dialog, and
 * onModuleInstalled then runs the reflective initializer.
 */
package com.miberen.mapapp

import addonres.LayerIds
import addonres.StatusCodes
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.LayerDatabase
import com.android.billingclient.api.Purchase
import commonres.CommonStrings
import app.dynamicmodule.ModuleInstallDialog
import app.dynamicmodule.ReflectiveInitializer
import app.dynamicmodule.SplitInstallHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moduleres.ModuleTitleIds
import app.util.DialogHelper
import app.util.ErrorLog
import util.LookupMap

/**
 * The pro version upgrade manager.
 */
class ProUpgradeManager private constructor(app: Application) : GoogleIabManager(
    app,
    loadKey(),
    /* purchasedFlags = */ 0,
    /* rootmask = */ 0,
    121193,
    buildSkuMap(),
    buildSkuList()
) {

    /**
     * The constructor is private, so managers are created only through the constructor reference
     * handed to LazyValue. CONFIG also supplies the superclass constructor arguments, which cannot
     * use instance members.
     */
    companion object CONFIG : LazyValue<ProUpgradeManager, Application>(::ProUpgradeManager) {
        private val skuMap = LookupMap<String, String>()
        private var purchasedSku: String? = null

        private val proSkus = ArrayList<String>()

        /**
         * Runs once when the companion is initialized, after skuMap and proSkus exist. Each SKU
         * put into skuMap here is copied into proSkus, so adding a layer entry is enough for that
         * SKU to grant Pro.
         */
        init {
            skuMap.put(WATopoMapsTCInfo::class.java.name, "auspl_wat_otf")
            skuMap.put(VICTopoMapsTCInfo::class.java.name, "auspl_vic_otf")

            for (entry in skuMap.entrySet()) {
                proSkus.add(entry.value)
            }
        }

        /**
         * Any exception while decoding is logged and swallowed, so creating the manager does not
         * throw from here.
         */
        private fun loadKey(): String {
            return try {
                val enc =
                    "IzwlLDwGLzsuCR4dBh4FKUwbXjctPzAqLzQjLTQ9VjQhJzwuLRInLTQ9KzQEKTcPPDgOXEwOXkBdOUcZXkUrG01eHRg8OR05ASxbPhgiFB47JTc4Bh0rBAcqPCIWLz4uFEI4IAFYBwQNBkwuFh8dOxY9F0AhXRAcGgBVAj45DwQ1BxQAJkwHWl4mNB8CKkQ0ChE4Ol4JBwxYCBBeWi0qGyJeJwVdPx4JPDwvBj01GS09DDseKwUBDC8DWRcZVgYKNCQoHQMPN0Q8CBc9PzgPCz9VCyUEBS1HWT8vJjNbBCIqKQIGATpYHjoaACccLwElAQ8pWjgfGRQIFDg2DRYaNwUJWiwHXCIhCTk/NjoNDTwqXBA1ViBfVw1cWgUZFh5UJCI7D0cZCQwiXBM4Vk1eJx0gHBM9DTYuLANZCRpeVjolQTcnDUQUAUAnKQcpVwc4OAc/JwVaGQ8GWRYOGyAPJS84VyYINxQZDTsVDzBHXAI+Iy9bWUE7CkIoXhQrIT9UCiQlKjQ9Lzc="
                AngleMath.xorDecrypt(enc, "null")!!
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                ""
            }
        }

        private fun buildSkuList(): List<SkuPurchase> {
            val primarySku = AngleMath.xorDecrypt("DwAfHgMzD0QV", "null")
            val secondarySku = AngleMath.xorDecrypt("DwAfHgMzAQEK", "null")

            return listOf(SkuPurchase(primarySku, true), SkuPurchase(secondarySku, false, true))
        }

        private fun buildSkuMap(): HashMap<SkuPurchase, Int> {
            val result = HashMap<SkuPurchase, Int>()
            for (sku in buildSkuList()) {
                result[sku] = 121193
            }
            return result
        }

        fun getSkuMap() = skuMap

        /** Layer class name -> SKU of the purchasable premium layers. */
        val productsMap: LookupMap<String, String>
            get() = skuMap

        /** SKU -> layer class name of the purchasable premium layers. */
        fun layerClassNamesBySku(): Map<String, String> {
            // Inverts skuMap, e.g. "auspl_vic_otf" maps to VICTopoMapsTCInfo's class name. If two
            // layers shared one SKU, the later entry would win.
            val result = HashMap<String, String>()
            for (entry in skuMap.entrySet()) {
                result[entry.value] = entry.key
            }
            return result
        }

        fun getPurchasedSku() = purchasedSku

        fun setPurchasedSku(value: String?) {
            purchasedSku = value
        }
    }

    /**
     * Get the SKU for a layer-info.
     */
    fun getSkuForLayer(layerInfo: LayerDatabase.LayerRecord): String? {
        // Null when the record has no class name or when its class is not a key of skuMap.
        return layerInfo.className?.let { skuMap.get(it) }
    }

    override fun onOwnedSkus(purchases: Set<Purchase>) {
        // Only the first product of each purchase is checked. Flags are ORed in, so bits already
        // set stay set, and purchasedSku ends up as the last matching purchase in the set's
        // iteration order.
        for (purchase in purchases) {
            val sku = purchase.products.first()
            if (proSkus.contains(sku)) {
                setPurchasedFlags(getPurchasedFlags() or 0x1d969)
                setEntitlement(MapExtension.LicenseState.Pro)
                purchasedSku = sku
            }
        }

        super.onOwnedSkus(purchases)
    }

    override fun onResult(initResult: MapExtension.Result) {
        super.onResult(initResult)

        // Runs after the superclass has handled the result. Unlike onOwnedSkus, it leaves
        // purchasedSku unchanged.
        if (getOwnedSkus().any { proSkus.contains(it) }) {
            setPurchasedFlags(getPurchasedFlags() or 0x1d969)
            setEntitlement(MapExtension.LicenseState.Pro)
        }
    }

    override fun isEnabledFor(ctx: Context, id: Int): Boolean {
        val info = SplitInstallHolder.getOrCreate(ctx)
        // The id argument is not used; the result depends only on whether the bulk download module
        // is in the installed set.
        return info.manager.installedModules.contains(ctx.getString(LayerIds.bulkDownloadModule))
    }

    override fun needsPermission(ctx: Context, segment: Int): Boolean {
        // Only these three segment values need permission: 64 gives true, 128 gives false.
        return segment == 64 ||
                segment == 4096 ||
                segment == 16384
    }

    override fun startAction(act: FragmentActivity, segment: Int) {
        // install the module and initialize it once the installation is complete
        val moduleName = act.getString(LayerIds.bulkDownloadModule)
        val sih = SplitInstallHolder.getOrCreate(act.applicationContext)
        // Assigned before the dialog is shown so the callback is in place when installation
        // completes. It replaces any callback already held.
        sih.completionCallback = { mName ->
            onModuleInstalled(moduleName, act, sih, mName)
        }

        val mid = ModuleInstallDialog()
        val bundle = Bundle()
        bundle.putString("modName", moduleName)
        bundle.putString("modTitle", act.getString(ModuleTitleIds.title))
        mid.arguments = bundle
        DialogHelper.show(act, mid)
    }

    override fun getStatusText(ctx: Context): String {
        if (isLicensed(ctx)) {
            return ctx.getString(CommonStrings.licensedStatus)
        }

        return super.getStatusText(ctx)
    }

    override fun getSkuStatus(ctx: Context, sku: String): Int {
        if (sku == "auspl_wat_otf") return StatusCodes.WAT
        if (sku == "auspl_vic_otf") return StatusCodes.VIC
        return super.getSkuStatus(ctx, sku)
    }

    /**
     * Gets called when a module gets installed.
     */
    private fun onModuleInstalled(
        gModName: String, activity: FragmentActivity, installHolder: SplitInstallHolder,
        mName: String
    ) {
        // Completions for other modules are ignored and leave the callback registered. The
        // initializer runs on IO, the toast then shows on Main, and the callback is cleared last
        // so a later install does not rerun the initializer.
        if (mName == gModName) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    val ctx = activity.applicationContext
                    val appInit =
                        ReflectiveInitializer("com.miberen.mapapp.GDALAppStartInitializer")
                    appInit.initialize(ctx, AppUtils.getRootStorageDir(ctx))
                }
                Toast.makeText(activity, MapAppStrings.moduleInstalledMsg, Toast.LENGTH_SHORT)
                    .show()
                installHolder.completionCallback = null
            }
        }
    }
}
