/*
 * Shop screen that lists premium map products in a ProductsFragment and drives purchases through
 * ProUpgradeManager. Product lists and errors are forwarded to the fragment, which onCreate must
 * set first. Choosing an owned product unlocks it, and choosing an unowned one starts the purchase
 * flow. After a purchase, onResume reads the purchased sku from the shared config, offers to
 * switch to the new layer and clears the sku. A positive answer unlocks the product and closes the
 * screen.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.logExceptionWithTag
import com.miberen.mapapp.ui.EdgeToEdge2
import shop.StringResIds

class AustraliaPremiumMapsShopActivity : AppCompatActivity(), ProductSelectionListener, ConfirmDialog.ConfigDialogListener, ProductsCallback {

    private lateinit var fragment: ProductsFragment


    /**
     * With an existing purchase a toast is shown and the product is unlocked from its details,
     * finishing only when that returns true; a null purchase falls through the elvis to start the
     * purchase flow.
     */
    override fun onProductSelected(productAndPurchaseAndPurchase: ProductPurchasePair) {
        val purchaseHandler = AppUtils.getPurchaseHandler(application) as ProUpgradeManager
        productAndPurchaseAndPurchase.purchase?.also {
            Toast.makeText(this, StringResIds.already_purchased, Toast.LENGTH_SHORT).show()
            val existing = PurchaseManager.unlockByDetails(this, productAndPurchaseAndPurchase)
            if (existing) finish()
        } ?: return purchaseHandler.launchPurchaseFlow(this, productAndPurchaseAndPurchase.productDetails)
    }

    override fun onNeutralButtonClicked(actionCode: Int) {}

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
    }

    override fun onError(errMsg: String) {
        fragment.onError(errMsg)
    }

    override fun onDialogCancelled(actionCode: Int) {
    }

    override fun onProducts(productsAndPurchases: MutableList<ProductPurchasePair>) {
        fragment.onProducts(productsAndPurchases)
        Toast.makeText(this, StringIds.products_loaded, Toast.LENGTH_SHORT).show()
    }

    /**
     * Forwards every activity result to the downloader built from the app's specifics.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val extension = MapSettings.getSpecifics(this).createDownloader(application)
        extension.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Edge-to-edge is enabled before super.onCreate. On first start the fragment is added under
     * "shop_frag"; after recreation it is found by that tag, so the lateinit field is set on both
     * paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val eds = EdgeToEdge2.isEdgeToEdgeSupported()
        if (eds) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (savedInstanceState == null) {
            fragment = ProductsFragment()
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "shop_frag").commit()
            if (eds) EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
        } else {
            fragment = supportFragmentManager.findFragmentByTag("shop_frag") as ProductsFragment
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1003, 0, StringResIds.refresh)
            .setIcon(DrawableIds.ic_refresh)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1003 -> {
                try {
                    // Queries every product in the config's products map as a SkuPurchase with
                    // false; a failed cast or any other exception is logged and the item still
                    // counts as handled.
                    val pu = MapSettings.getSpecifics(this).createDownloader(this.application) as ProUpgradeManager
                    val products = ArrayList<SkuPurchase>()
                    ProUpgradeManager.CONFIG.productsMap.forEach { products.add(SkuPurchase(it.value, false)) }
                    pu.queryProducts(products, this)
                } catch (e: Exception) {
                    logExceptionWithTag(e)
                }
                true
            }

            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The sku is put into the dialog's return data before setPurchasedSku(null) clears it, so it
     * reaches onPositiveButtonClicked while the dialog does not reappear on the next resume.
     */
    override fun onResume() {
        super.onResume()
        val config = ProUpgradeManager.CONFIG
        config.getPurchasedSku()?.also { sku ->
            val resultRecord = PurchaseManager.findPurchase(this, sku)
            val msg = getString(StringResIds.purchase_success) + "\n" + "Would you like to switch to the new layer '${resultRecord!!.label}' now?"
            val confirmDlg = ConfirmDialog()
            confirmDlg.arguments = Bundle().apply {
                putString("msg", msg)
                putParcelable("returnData", Intent().apply { putExtra("sku", config.getPurchasedSku()) })
                putInt("action", 2343)
            }
            DialogHelper.showDialog(this, confirmDlg)
            config.setPurchasedSku(null)
        }
    }

    /**
     * Only action 2343 is handled; without a "sku" extra nothing happens, and with one the screen
     * finishes even when the string is null.
     */
    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        if (actionCode == 2343) {
            returnData?.takeIf { it.hasExtra("sku") }?.also { data ->
                val sku = data.getStringExtra("sku")
                sku?.also {
                    PurchaseManager.unlockProduct(this, it)
                }
                finish()
            }
        }
    }
}
