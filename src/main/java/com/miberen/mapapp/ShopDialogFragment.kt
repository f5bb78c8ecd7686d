/*
 * Presents the store as a dialog: onCreate obtains a GoogleIabManager from MapSettings, onResume
 * queries the pro products, and the result fills a RecyclerView. The ViewFlipper is driven through
 * three children here. Child 0 is shown before a retry reload, child 1 once products arrive as a
 * list or the empty text, and child 2 with a message when the query fails. Tapping a row hands the
 * product to the hosting activity if it is a ProductSelectionListener; otherwise the fragment
 * starts the purchase flow itself. Subclasses can override loadProductDetails and reuse the
 * protected flipper, list, holder and adapter.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import app.util.DateFormatter
import app.util.DeviceUtils
import app.util.ErrorLog

/**
 * Kotlin generates a no-argument constructor because the parameter has a default, so an instance
 * recreated by the framework starts with the inline close button shown; only the inlineCloseBt
 * argument survives recreation.
 */
open class ShopDialogFragment(displayInLineCloseButton: Boolean = true) : DialogFragment(), ProductSelectionListener {

    companion object {}

    private var showInlineClose = displayInLineCloseButton

    /**
     * Never changed in this class, so onCreateDialog always requests a window without a title.
     */
    private var noTitle = true

    protected lateinit var viewFlipper: ViewFlipper

    private lateinit var tvState: TextView

    protected lateinit var recyclerView: RecyclerView

    private lateinit var emptyView: TextView

    /**
     * Assigned in onCreate; the private setter keeps subclasses from replacing it.
     */
    protected var productStore: GoogleIabManager? = null
        private set

    /**
     * Passed to the list adapter as its animate flag, so rows slide in only when this is true.
     */
    protected var hasPurchased: Boolean = false
        private set

    /**
     * Target of the Play-provided button; when it is absent or unreadable the button is hidden.
     */
    private var marketUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            if (bundle.containsKey("market_uri")) {
                // A bad parcelable is logged and leaves marketUri null instead of failing
                // creation.
                try {
                    marketUri = bundle.getParcelable("market_uri")
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                }
            }

            // When present, the argument overrides the constructor value.
            if (bundle.containsKey("inlineCloseBt")) {
                showInlineClose = bundle.getBoolean("inlineCloseBt", true)
            }
        }

        activity?.let {
            // The cast throws ClassCastException if the specifics return another downloader type.
            productStore = MapSettings.getSpecifics(context).createDownloader(it.application) as GoogleIabManager
        }
        // Throws IllegalStateException when no activity was attached, so code after onCreate can
        // rely on productStore being set.
        check(productStore != null) { "No connection to store!" }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        if (noTitle) {
            // requestFeature must run before the dialog's content is set, which is why it happens
            // here and not in onCreateView.
            dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(R.string.store)

        val v = inflater.inflate(R.layout.shop_dfrag, container, false)

        val closeBt = v.findViewById<ImageButton>(R.id.action_close)
        if (showInlineClose) {
            closeBt.setOnClickListener {
                dialog?.dismiss()
            }
        } else {
            closeBt.visibility = View.GONE
        }

        viewFlipper = v.findViewById(R.id.viewFlipper)
        tvState = v.findViewById(R.id.stateText)

        val googleProvivdedBt: Button = v.findViewById(R.id.google_provided_bt)
        // The click handler is attached only when a URI was given; otherwise the button is removed
        // from the layout.
        marketUri?.let { uri ->
            googleProvivdedBt.setOnClickListener {
                try {
                    val builder = Intent(Intent.ACTION_VIEW)
                    builder.data = uri
                    startActivity(builder)
                } catch (e: Exception) {
                    activity?.applicationContext?.let { appctx ->
                        Toast.makeText(appctx, R.string.error_play_store, Toast.LENGTH_LONG).show()
                        googleProvivdedBt.isEnabled = false
                    }
                }
            }
        } ?: run {
            googleProvivdedBt.visibility = View.GONE
        }

        val retryBt: Button = v.findViewById(R.id.retry_bt)
        // Switches to child 0 before querying again, so the previous list or message is hidden
        // until the callback flips the view.
        retryBt.setOnClickListener {
            viewFlipper.displayedChild = 0
            loadProducts(inflater)
        }
        val list = v.findViewById<RecyclerView>(android.R.id.list)
        list.setHasFixedSize(true)

        val layoutMgr = LinearLayoutManager(list.context)
        list.layoutManager = layoutMgr
        recyclerView = list

        emptyView = v.findViewById(R.id.emptyView)

        productStore ?: run {
            showMessageRes(R.string.err_no_billing_api)
        }

        return v
    }

    /**
     * Catches only exceptions thrown while starting the query; failures reported later arrive
     * through the callback's onError.
     */
    private fun loadProducts(inflater: LayoutInflater) {
        try {
            loadProductDetails(inflater)
        } catch (se: Exception) {
            showMessage("Can not query products. Please try again later")
        }
    }

    override fun onProductSelected(productDetailsAndPurchase: ProductPurchasePair) {
        // requireActivity throws if the fragment is detached when a row is tapped.
        val activity = requireActivity()
        // An activity that implements the listener takes over the purchase entirely; this fragment
        // launches the flow only in the other case.
        if (activity is ProductSelectionListener) {
            activity.onProductSelected(productDetailsAndPurchase)
        } else {
            productStore?.launchPurchaseFlow(activity, productDetailsAndPurchase.productDetails)
        }
    }

    /**
     * Load the product details for the in-app SKUs and purchases.
     */
    protected open fun loadProductDetails(inflater: LayoutInflater) {
        productStore?.queryProProducts(object : ProductsCallback {
            override fun onError(errMsg: String) {
                showMessage(errMsg)
            }

            override fun onProducts(productsAndPurchases: List<ProductPurchasePair>?) {
                // Results are posted to the UI thread and dropped once the activity is no longer
                // alive, so the callback may arrive from any thread.
                activity?.let { activity ->
                    if (DeviceUtils.isActivityAlive(activity)) {
                        activity.runOnUiThread {
                            // A null or empty result shows the empty text but still switches to
                            // child 1.
                            if (productsAndPurchases.isNullOrEmpty()) {
                                emptyView.visibility = View.VISIBLE
                            } else {
                                // A new adapter is built for each result, so each reload resets
                                // its lastPosition to -1.
                                recyclerView.adapter =
                                    ShopListAdapter(activity, productStore, layoutInflater, productsAndPurchases, hasPurchased).apply {
                                        listener = this@ShopDialogFragment
                                    }
                            }
                            viewFlipper.displayedChild = 1
                        }
                    }
                }
            }
        })
    }

    private fun showMessageRes(@StringRes resId: Int) {
        showMessage(getString(resId))
    }

    /**
     * If an error occurred load a message and switch to the respective view.
     */
    protected fun showMessage(t: String) {
        // Posts to the UI thread so it can be called from store callbacks, and does nothing once
        // the activity is gone.
        activity?.let { activity ->
            if (DeviceUtils.isActivityAlive(activity)) {
                activity.runOnUiThread {
                    tvState.text = t
                    viewFlipper.displayedChild = 2
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the purchase flow or the market page, so
        // the list shows the latest purchases.
        loadProducts(requireActivity().layoutInflater)
    }

    /**
     * Looks up each child view once per inflated row, so binding does no repeated view searches.
     */
    protected class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rowLayout: RelativeLayout = itemView.findViewById(R.id.row_layout)
        val productIcon: ImageView = itemView.findViewById(R.id.product_icon)
        private val badgeIcon: ImageView = itemView.findViewById(R.id.status_badge_icon_view)
        val titleView: TextView = itemView.findViewById(R.id.title_view)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle_view)
        val checkIcon: ImageView = itemView.findViewById(R.id.checkIcon)
        val priceView: TextView = itemView.findViewById(R.id.price_view)
        val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)
        val statusView: TextView = itemView.findViewById(R.id.status_view)
    }

    protected class ShopListAdapter(
        private val ctx: Context,
        private val store: GoogleIabManager?,
        private val inflater: LayoutInflater,
        private val items: List<ProductPurchasePair>,
        private val animate: Boolean = false
    ) : RecyclerView.Adapter<ProductViewHolder>() {
        var listener: ProductSelectionListener? = null

        /**
         * Used by packDate to turn purchase times into text.
         */
        private val iconCache = DateFormatter(ctx)

        /**
         * Index of the row bound just before, starting at -1 so that the first bind counts as
         * moving forward.
         */
        private var lastPosition: Int

        init {
            ErrorLog.logMessage("ShopListAdapter#init " + items.size)
            lastPosition = -1
        }

        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            val details = items[position].productDetails
            val purchase = items[position].purchase

            ErrorLog.logMessage(items[position].toString())

            // A null store is treated like the status -1, which clears the icon and hides the row
            // layout.
            val iconRes = store?.getSkuStatus(ctx, details.productId) ?: -1
            if (iconRes != -1) {
                holder.productIcon.setImageResource(iconRes)
                holder.rowLayout.visibility = View.VISIBLE
            } else {
                holder.productIcon.setImageDrawable(null)
                holder.rowLayout.visibility = View.GONE
            }

            val title = details.title
            holder.titleView.text = title
            holder.subtitleView.visibility = View.VISIBLE
            holder.subtitleView.text = PriceFormatter.formatSubtitle(ctx, details)

            val description = details.description
            // The content description appends a subscription or in-app action hint to the
            // description for accessibility services.
            if (!description.isBlank()) {
                holder.descriptionView.text = details.description

                val con = StringBuilder(details.description)
                if (details.productType == BillingClient.ProductType.SUBS) {
                    con.append(ctx.getString(R.string.sku_subscription_desc_action))
                } else {
                    con.append(ctx.getString(R.string.sku_skuinapp_desc_action))
                }

                con.toString().let {
                    holder.descriptionView.contentDescription = it
                }
            }

            // Unpurchased items show the price view, and subscriptions get a fixed string in it;
            // purchased items hide it and show the check icon.
            if (purchase == null) {
                if (details.productType == BillingClient.ProductType.SUBS) {
                    holder.priceView.text = ctx.getString(R.string.skusubscribed)
                }
                holder.priceView.visibility = View.VISIBLE
                holder.checkIcon.visibility = View.GONE
            } else {
                holder.priceView.visibility = View.GONE
                holder.checkIcon.visibility = View.VISIBLE
            }

            // A purchase with purchaseTime of zero or more shows its purchase date and a negative
            // time shows the not-purchased text; with no purchase the formatted price is used.
            packDate(purchase, iconCache)?.let {
                holder.statusView.text = it
            } ?: run {
                holder.statusView.text = PriceFormatter.formatPriceText(ctx, details)
            }

            holder.itemView.setOnClickListener {
                listener?.onProductSelected(items[position])
            }

            if (animate) {
                val animation =
                    AnimationUtils.loadAnimation(ctx, if (position > lastPosition) R.anim.slide_from_right else R.anim.slide_from_left)
                holder.itemView.startAnimation(animation)
            }

            lastPosition = position
        }

        private fun packDate(purchase: Purchase?, dateFormatter: DateFormatter): String? {
            return if (purchase != null) {
                if (purchase.purchaseTime >= 0) {
                    ctx.getString(R.string.purchasedon, dateFormatter.formatDate(purchase.purchaseTime))
                } else {
                    ctx.getString(R.string.store_item_not_purchased)
                }
            } else {
                null
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
            return ProductViewHolder(inflater.inflate(R.layout.shop_lrow, parent, false))
        }

        override fun onViewDetachedFromWindow(holder: ProductViewHolder) {
            super.onViewDetachedFromWindow(holder)
            // Clears any running slide so a recycled view does not carry it into its next binding.
            if (animate) {
                holder.itemView.clearAnimation()
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
