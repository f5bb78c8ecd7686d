package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import app.res.ids.ResourceIdSetD
import app.res.ids.ResourceIdSetE
import app.strings.CommonStrings

/**
 * Base class for an information item (like a link, or a details view.
 */
abstract class InfoItem protected constructor() {

    var activity: FragmentActivity? = null

    open fun getLabel(ctx: Context): String? = null

    /**
     * Information item to hold a [TiledMapLayer.TileSourceInfo]
     */
    class AnnotationItem(private val annotation: TiledMapLayer.TileSourceInfo, s: String? = null) :
        TextItem(null, s) {

        override fun getLabel(ctx: Context): String? {
            return ctx.getString(annotation.zoom)
        }
    }

    /**
     * Information item to add a text with an optional link.
     */
    open class TextItem(private val label: String?, val link: String? = null) : InfoItem() {
        override fun getLabel(ctx: Context): String? {
            return label
        }
    }

    /**
     * Information item to add a simple link with optional label from a resource.
     */
    class LinkItem(val linkURL: String, private val resId: Int = CommonStrings.linkLabel) :
        InfoItem() {

        override fun getLabel(ctx: Context): String? {
            return if (resId != -1) {
                ctx.getString(resId)
            } else super.getLabel(ctx)
        }
    }

    /**
     * Base class for an information item that needs to be added as entire view.
     */
    abstract class ViewItem : InfoItem() {
        abstract fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View

        /** Called each time the view is shown again; items with changing content update it here. */
        open fun bindView(activity: android.app.Activity?) {}
    }

    /**
     * View item to display an Html asset file in a webview within an information view.
     */
    class AssetItem(private val assetName: String) : ViewItem() {

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View {
            val v = inflater.inflate(ResourceIdSetE.webViewLayout, container, false)
            val wv = v.findViewById<WebView>(ResourceIdSetD.webView)
            wv.loadUrl("file:///android_asset/$assetName")
            return v
        }
    }
}
