/*
 * Shows an HTML asset named in the fragment arguments inside a WebView. onCreateView inflates the
 * layout, keeps the WebView in webView, and loads the asset only when the "asset.html" argument is
 * present. If "chk_loc" is true, it first uses the localized file name instead when that file
 * exists.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.util.AssetPaths

class AssetHtmlFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.fragment_asset_html, container, false)

        webView = v.findViewById(R.id.webview)

        arguments?.let { args ->
            if (args.containsKey("asset.html")) {
                // The key check above does not cover a null value stored under the key, and the !!
                // then throws.
                var htmlPath = args.getString("asset.html")!!
                val chkLoc = args.getBoolean("chk_loc", false)
                if (chkLoc) {
                    // prefer a localized variant of the asset if it exists
                    context?.assets?.let { assets ->
                        val parts = htmlPath.split(".")
                        // Only names with exactly one dot are localized: "help.html" gives "help"
                        // and ".html". A name with no dot or with several dots is loaded as given.
                        if (parts.size == 2) {
                            val lPath = AssetPaths.localizedName(parts[0], ".${parts[1]}")
                            if (AssetPaths.assetExists(assets, lPath)) {
                                htmlPath = lPath
                            }
                        }
                    }
                }
                webView.loadUrl("file:///android_asset/$htmlPath")
            }
        }
        return v
    }

    private lateinit var webView: WebView

    companion object
}
