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
import util.DialogHelper
import util.logExceptionWithTag
import com.miberen.mapapp.ui.EdgeToEdge2
import shop.StringResIds

class AustraliaPremiumMapsShopActivity : AppCompatActivity(), ProductSelectionListener, ConfirmDialog.ConfigDialogListener, ProductsCallback {

    private lateinit var fragment: AustraliaPremiumMapsShopDialogFragment


    override fun onPurchaseResult(productAndPurchaseAndPurchase: ProductPurchasePair) {
        val purchaseHandler = AppUtils.purchaseHandler(application) as AustraliaGoogleIABfm
        productAndPurchaseAndPurchase.purchase?.also {
            Toast.makeText(this, StringResIds.already_purchased, Toast.LENGTH_SHORT).show()
            val existing = PurchaseHelper.handlePurchase(this, productAndPurchaseAndPurchase)
            if (existing) finish()
        } ?: return purchaseHandler.launchPurchaseFlow(this, productAndPurchaseAndPurchase.productDetails)
    }

    override fun onPurchaseError(actionCode: Int) {}

    override fun onRequestDone(actionCode: Int, returnData: Intent?) {
    }

    override fun onErrorMessage(errMsg: String) {
        fragment.onError(errMsg)
    }

    override fun onCancel(actionCode: Int) {
    }

    override fun onProductsLoaded(productsAndPurchases: MutableList<ProductPurchasePair>) {
        fragment.onPurchasesLoaded(productsAndPurchases)
        Toast.makeText(this, StringIds.products_loaded, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val extension = MapSettings.layerProvider(this).createDownloader(application)
        extension.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val eds = EdgeToEdge2.isEdgeToEdgeSupported()
        if (eds) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (savedInstanceState == null) {
            fragment = AustraliaPremiumMapsShopDialogFragment()
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "shop_frag").commit()
            if (eds) EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
        } else {
            fragment = supportFragmentManager.findFragmentByTag("shop_frag") as AustraliaPremiumMapsShopDialogFragment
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
                    val pu = MapSettings.layerProvider(this).createDownloader(this.application) as AustraliaGoogleIABfm
                    val products = ArrayList<SkuPurchase>()
                    AustraliaGoogleIABfm.CONFIG.productsMap.forEach { products.add(SkuPurchase(it.value, false)) }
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

    override fun onResume() {
        super.onResume()
        val config = AustraliaGoogleIABfm.CONFIG
        config.purchasedSku?.also { sku ->
            val resultRecord = PurchaseHelper.findLayerRecord(this, sku)
            val msg = getString(StringResIds.purchase_success) + "\n" + "Would you like to switch to the new layer '${resultRecord!!.label}' now?"
            val confirmDlg = ConfirmDialog()
            confirmDlg.arguments = Bundle().apply {
                putString("msg", msg)
                putParcelable("returnData", Intent().apply { putExtra("sku", config.purchasedSku) })
                putInt("action", 2343)
            }
            DialogHelper.showDialog(this, confirmDlg)
            config.purchasedSku = null
        }
    }

    override fun onResultCode(actionCode: Int, returnData: Intent?) {
        if (actionCode == 2343) {
            returnData?.takeIf { it.hasExtra("sku") }?.also { data ->
                val sku = data.getStringExtra("sku")
                sku?.also {
                    PurchaseHelper.applyPurchasedSku(this, it)
                }
                finish()
            }
        }
    }
}
