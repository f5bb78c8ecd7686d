package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import app.ui.ListActionDialog
import app.util.DialogHelper
import app.util.ErrorLog

abstract class MainActivityBase : TileMapActivity(),
    ListActionDialog.ResultListener {

    companion object {}

    /**
     * Show the thank you dialog and additionally a [Toast].
     */
    private fun showPurchaseThanks(c: Context) {
        DialogHelper.showThanks(c)
        Toast.makeText(c, R.string.purchase_thanks, Toast.LENGTH_LONG).show()
    }

    /**
     * Update some UI while running on the UI thread.
     */
    private fun updateUiAfterPurchase(c: MainActivityBase) {
        c.navigationDrawerFragment()?.removeExtraItem()
        c.adController()?.detach(c)
        c.adController()?.attach(c)
        c.updateScalebar()
    }

    /**
     * Called when the pro status reports a bought Pro version while the app is still running.
     */
    private fun onProVersionBought() {
        ErrorLog.logMessage("handleProVersionBought")
        this.runOnUiThread {
            updateUiAfterPurchase(this)
        }
        uiHandler().postDelayed({
            showPurchaseThanks(this@MainActivityBase)
        }, 1000L)
    }

    /**
     * Sets up the banner ad (asking for consent if required) and, for non-Pro
     * versions, observes the pro status.
     *
     * @param main Parent for the map view.
     */
    override fun attachMapView(main: RelativeLayout) {

        if (appSettings.adsEnabled) {
            val layerProvider = MapSettings.getSpecifics(this)

            layerProvider.createConfigHelper(this)?.let { h ->
                if (h.requiresConsent()) {
                    h.requestConsent(this) { result ->
                        handleBillingResult(layerProvider, this, h, result)
                    }
                } else {
                    initBannerAd(h)
                }
            }
        }

        if (appSettings.isProVersion.not()) {
            appSettings.proStatus.observe(this) { possiblyNewValue ->
                possiblyNewValue.let {
                    if (it && appSettings.isProVersion) {
                        onProVersionBought()
                        appSettings.proStatus.value = false
                    }
                }
            }
        }
    }

    override fun deliverResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            4568747 -> {
                //no-op
            }
            else -> {
                super.deliverResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * When consent was either given or denied, the banner ad may be initialized.
     */
    private fun handleBillingResult(
        h: LayerProvider,
        c: MainActivityBase,
        adController: AdController,
        result: AdController.ConsentResult
    ) {
        h.checkConsent(c, result)
        result.message?.let {
            ErrorLog.log(it)
        }

        if (result.showBanner) {
            initBannerAd(adController)
        }
    }
}
