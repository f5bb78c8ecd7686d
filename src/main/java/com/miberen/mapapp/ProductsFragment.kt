/*
 * Shows purchasable products in a shop dialog. loadProductDetails builds a request from the
 * configured SKU map and asks the product store to query it, with the fragment as callback.
 * Results arrive in onProducts, which switches to the UI thread only while the host activity is
 * alive, then fills the list and flips the view to it; errors are shown as a message.
 */
package com.miberen.mapapp

import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import app.util.DeviceUtils

class ProductsFragment : ShopDialogFragment(false), ProductsCallback {

    /**
     * Null or empty results leave the view unchanged. Otherwise a new adapter is installed with
     * this fragment as its listener, and the flipper switches to child 1.
     */
    private fun showProducts(productsAndPurchases: List<ProductPurchasePair>?, pf: ProductsFragment, mainActivity: FragmentActivity) {
        if (productsAndPurchases == null || productsAndPurchases.isEmpty()) {
            return
        }

        pf.recyclerView.adapter =
            ShopListAdapter(
                mainActivity, pf.productStore,
                mainActivity.layoutInflater, productsAndPurchases).apply {
                listener = pf
            }

        pf.viewFlipper.displayedChild = 1
    }

    override fun onError(errMsg: String) {
        showMessage(errMsg)
    }

    override fun loadProductDetails(inflater: LayoutInflater) {
        // Each value in the config SKU map becomes one entry with its flag set to false; the map
        // keys are not used.
        val skuAndPurchases = arrayListOf<SkuPurchase>().apply {
            ProUpgradeManager.CONFIG.getSkuMap().forEach { skuObj ->
                val sku = skuObj.value
                val skuPurchase = SkuPurchase(sku, false)
                add(skuPurchase)
            }
        }
        // Does nothing when productStore is null.
        productStore?.queryProducts(skuAndPurchases, this)
    }

    override fun onProducts(productsAndPurchases: List<ProductPurchasePair>) {
        val mainActivity = activity
        // A null activity, or one that DeviceUtils reports as not alive, drops the results;
        // otherwise view changes are posted to the UI thread, as Android requires.
        if (mainActivity != null && DeviceUtils.isActivityAlive(mainActivity)) {
            mainActivity.runOnUiThread { showProducts(productsAndPurchases, this@ProductsFragment, mainActivity) }
        }
    }
}
