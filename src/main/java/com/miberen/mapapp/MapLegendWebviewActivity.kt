/*
 * Shows a legend page from the app's bundled assets in a full-screen WebView with zoom controls,
 * and lets the starting intent choose the assets.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.ui.EdgeToEdge2

class MapLegendWebviewActivity : AppCompatActivity() {

    private lateinit var webview: WebView
    /**
     * Only the first path is loaded, as a file under the asset folder; an intent extra
     * "local_asset_path" replaces the whole array.
     */
    private var assetPaths = arrayOf("legend.html", "topo50-legend.png", "bg_gray_seamless.png")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(AppLayouts.map_legend_webview)
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            val contentView = findViewById<ViewGroup>(android.R.id.content)!!
            EdgeToEdge2.applyInsets(contentView)
        }

        intent?.let {
            if (it.hasExtra("local_asset_path")) {
                val arr = it.getStringArrayExtra("local_asset_path")
                arr?.let { p -> assetPaths = p }
            }
        }

        webview = findViewById(AppIds.webview)
        with(webview.settings) {
            builtInZoomControls = true
        }
        webview.webViewClient = LegendWebViewClient()
        // The client below makes the WebView visible once the page has finished loading.
        webview.loadUrl("file:///android_asset/${assetPaths.first()}")
    }

    private class LegendWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.visibility = View.VISIBLE
        }
    }

    companion object
}
