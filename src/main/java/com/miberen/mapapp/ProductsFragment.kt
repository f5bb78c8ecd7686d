package com.miberen.mapapp

import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import util.MultiLevelListModel

class ProductsFragment : ShopDialogFragment(false), ProductsCallback {

    private fun showProducts(productsAndPurchases: List<SkuPurchase>?, pf: ProductsFragment, mainActivity: FragmentActivity) {
        if (productsAndPurchases == null || productsAndPurchases.isEmpty()) {
            return
        }

        pf.recyclerView.adapter =
            ShopListAdapter(
                mainActivity, pf.store,
                mainActivity.layoutInflater, productsAndPurchases).apply {
                setListener(pf)
            }

        pf.viewFlipper.displayedChild = 1
    }

    override fun onError(errMsg: String) {
        showMessage(errMsg)
    }

    override fun loadProductDetails(inflater: LayoutInflater) {
        val skuAndPurchases = arrayListOf<SkuPurchase>().apply {
            ProUpgradeManager.CONFIG.skuMap.forEach { skuObj ->
                val sku = skuObj.value
                val skuPurchase = SkuPurchase(sku, false)
                add(skuPurchase)
            }
        }
        store?.queryProducts(skuAndPurchases, this)
    }

    override fun onPurchasesLoaded(productsAndPurchases: List<SkuPurchase>) {
        val mainActivity = activity
        if (mainActivity != null && MultiLevelListModel.isActivityAlive(mainActivity)) {
            mainActivity.runOnUiThread { showProducts(productsAndPurchases, this@ProductsFragment, mainActivity) }
        }
    }
}
