package com.miberen.mapapp

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * [WebViewClient] that makes the web view visible once a page has finished loading.
 */
class PageFinishedClient internal constructor() : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        view.visibility = View.VISIBLE
    }
}
