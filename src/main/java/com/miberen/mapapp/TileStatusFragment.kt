/*
 * Shows a side panel with the map's tile provider, how many tile requests are pending, and a list
 * of those requests. onCreateView inflates and sizes the panel and wires its buttons. onResume,
 * only when hosted by TileMapActivity, fills in the provider text and starts a TileStatusHandler.
 * That handler polls the map view every 200 ms by reposting message 1 to itself, and onPause
 * removes the queued message to end the loop. The running handler is kept in a companion field, so
 * one slot is shared by every instance of this fragment.
 */
package com.miberen.mapapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.views.MovingBarsView
import java.lang.ref.WeakReference
import com.miberen.mapapp.AnimRes
import res.CommonStrings
import res.DimenRes

/**
 * Fragment showing the state of the map tile provider and its pending tile requests.
 */

class TileStatusFragment : Fragment() {

    private lateinit var tileProviderView: TextView
    private lateinit var tileProviderOfflineView: TextView
    private lateinit var activeThreadsView: TextView
    private lateinit var currentMaxView: TextView
    private lateinit var collapsedView: TextView
    private lateinit var movingBarsView: MovingBarsView
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.tile_status, container, false)

        tileProviderView = v.findViewById(R.id.tile_provider)
        tileProviderOfflineView = v.findViewById(R.id.tile_provider_offline_flag)
        activeThreadsView = v.findViewById(R.id.active_threads)
        currentMaxView = v.findViewById(R.id.current_max)
        collapsedView = v.findViewById(R.id.current_max_collapsed)
        movingBarsView = v.findViewById(R.id.mbv)
        recyclerView = v.findViewById(android.R.id.list)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        emptyView = v.findViewById(R.id.empty_tv)

        // The panel is the screen width divided by 2.1, using system display metrics rather than
        // the window's size: for example 1080 px gives 514 px. These RelativeLayout rules take
        // effect only inside a RelativeLayout parent.
        val lp = RelativeLayout.LayoutParams(
            (Resources.getSystem().displayMetrics.widthPixels / 2.1f).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            addRule(RelativeLayout.BELOW, R.id.actionbar)
            setMargins(resources.getDimensionPixelSize(DimenRes.margin_default), 0, 0, 0)
        }
        v.layoutParams = lp

        val closeBtn: Button = v.findViewById(R.id.close_btn)
        closeBtn.setOnClickListener { TileStatusFragment.closeFragment(this, it) }
        val switcher: ViewSwitcher = v.findViewById(R.id.view_switcher)
        // The details button switches the ViewSwitcher to child 1, and tapping the collapsed max
        // value switches back to child 0.
        v.findViewById<View>(R.id.details_btn).setOnClickListener { TileStatusFragment.showDetails(switcher, it) }
        collapsedView.setOnClickListener { TileStatusFragment.showSummary(switcher, it) }
        return v
    }

    override fun onResume() {
        super.onResume()

        val ctx = context
        val activity = activity

        // In any other host, or without a context, no provider text is set and no polling starts.
        if (activity is TileMapActivity && ctx != null) {
            val mapView = activity.getMapView()
            val tileProvider = mapView.getMapTileProvider()
            if (tileProvider != null) {
                tileProviderView.text = tileProvider.toString()
                tileProviderOfflineView.setText(if (tileProvider.isOnline()) CommonStrings.online else R.string.offline)
            } else {
                tileProviderView.text = "No map tile provider !!"
            }

            val handler = TileStatusHandler(
                ctx, mapView,
                activeThreadsView, currentMaxView, movingBarsView, collapsedView, recyclerView, emptyView
            )
            // This first message starts the loop, and every handled poll schedules the next one
            // itself.
            handler.sendEmptyMessage(1)
            // Stored so onPause can reach the running handler and stop it.
            statusHandler = handler
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing the queued message ends the loop, because only a handled poll posts the next
        // one.
        statusHandler?.stopPolling()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread when created in onResume, so every poll updates views on that thread.
     */
    private class TileStatusHandler(
        ctx: Context,
        mapTileView: ScreenTileMapView2,
        activeCountTV: TextView,
        currentMaxView: TextView,
        movingBarsView: MovingBarsView,
        collapsedView: TextView,
        recyclerView: RecyclerView,
        emptyTV: TextView
    ) : Handler() {

        /**
         * Weak references keep queued delayed messages from holding the context and views alive
         * after the fragment is gone.
         */
        private val contextRef = WeakReference(ctx)
        private val mapTileViewRef = WeakReference(mapTileView)
        private val activeCountRef = WeakReference(activeCountTV)
        private val currentMaxRef = WeakReference(currentMaxView)
        private val movingBarsRef = WeakReference(movingBarsView)
        private val collapsedRef = WeakReference(collapsedView)
        private val recyclerRef = WeakReference(recyclerView)
        private val emptyRef = WeakReference(emptyTV)
        private val inflater = LayoutInflater.from(ctx)
        private var adapter: TileRequestAdapter? = null

        override fun handleMessage(msg: Message) {
            // If the context or map view has been collected, nothing is reposted and polling stops
            // by itself.
            contextRef.get()?.let { ctx ->
                mapTileViewRef.get()?.let { mapView ->
                    if (msg.what == 1) {
                        // Each early return here exits handleMessage entirely, which also skips
                        // the reschedule at the end, so a missing view stops polling.
                        val tv = activeCountRef.get() ?: return
                        val total = mapView.getPendingRequestsCount()
                        tv.text = total.toString()

                        val mb = movingBarsRef.get() ?: return
                        // The pending count is added to the bar chart, and the chart's current
                        // maximum is shown in both the expanded and the collapsed views.
                        mb.addValue(total)
                        mb.invalidate()

                        val currentMaxTV = currentMaxRef.get() ?: return
                        currentMaxTV.text = mb.getCurrentMax().toString()
                        val collapsedTV = collapsedRef.get() ?: return
                        collapsedTV.text = mb.getCurrentMax().toString()

                        val rView = recyclerRef.get() ?: return
                        val emptyTV = emptyRef.get() ?: return

                        val pendingRequests = mapView.getPendingRequests()
                        if (pendingRequests != null && !pendingRequests.isEmpty()) {
                            // The requests are copied into a new list, so the adapter never holds
                            // the map view's own collection.
                            val rItems = ArrayList(pendingRequests)

                            val a = adapter
                            // The first non-empty poll creates and attaches the adapter. Later
                            // polls reuse it, replace its items and redraw all rows.
                            if (a == null) {
                                adapter = TileRequestAdapter(ctx, rItems, inflater)
                                rView.adapter = adapter
                            } else {
                                a.replaceItems(rItems)
                                a.notifyDataSetChanged()
                            }
                            rView.visibility = View.VISIBLE
                            emptyTV.visibility = View.GONE
                        } else {
                            // A null or empty result hides the list and shows the empty text. The
                            // adapter keeps its last items while hidden.
                            rView.visibility = View.GONE
                            emptyTV.visibility = View.VISIBLE
                        }
                    }

                    // Any message that gets this far, even one whose what is not 1, schedules the
                    // next poll 200 ms later, about five refreshes a second.
                    sendEmptyMessageDelayed(1, 200)
                }
            }
        }

        fun stopPolling() {
            removeMessages(1)
        }
    }

    /**
     * Owns its item list and binds each row from it. replaceItems changes that list in place.
     */
    private class TileRequestAdapter(
        private val context: Context,
        private val items: ArrayList<MtFutureTask>,
        private val inflater: LayoutInflater,
        private val collapsed: Boolean = false
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            /**
             * Puts the task description on the clipboard and then shows a toast. If the clipboard
             * service is null, the copy is skipped but the toast still shows.
             */
            private fun copyDescription(adapter: TileRequestAdapter, item: MtFutureTask, v: View) {
                (adapter.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)
                    ?.setPrimaryClip(ClipData.newPlainText("Desc", item.task.getDescription()))

                Toast.makeText(adapter.context, "Copied to clipbaord", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * A complete task shows its detail text in bold and hides the progress bar. An incomplete
         * task shows normal text with a visible bar. A null label becomes an empty string.
         */
        fun bindItem(holder: TileRequestViewHolder, position: Int) {
            val item = items[position]
            holder.getNameView().text = item.task.getLabel(context) ?: ""
            holder.getDetailView().text = item.toString()
            holder.getDetailView().setTypeface(if (item.isTaskComplete()) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            holder.getSourceView().text = item.task.getDescription()
            holder.getProgressBar().visibility = if (item.isTaskComplete()) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener { copyDescription(this, item, it) }
        }

        /**
         * Every row uses the same layout, and viewType is ignored.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileRequestViewHolder {
            return TileRequestViewHolder(
                inflater.inflate(R.layout.tile_request_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates TileRequestViewHolder
            // instances.
            bindItem(holder as TileRequestViewHolder, position)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Clears the list and refills it under a lock on items. The caller must then notify the
         * adapter, as the polling handler does.
         */
        fun replaceItems(pendingRequests: java.util.ArrayList<MtFutureTask>) {
            synchronized(items) {
                items.clear()
                items.addAll(pendingRequests)
            }
        }
    }

    /**
     * Looks up the four row views once per holder so rebinding does not search the view tree
     * again.
     */
    private class TileRequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.name_tv)
        private val detailView: TextView = itemView.findViewById(R.id.details_tv)
        private val sourceView: TextView = itemView.findViewById(R.id.source_tv)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.pb)

        fun getProgressBar(): ProgressBar = progressBar

        fun getSourceView(): TextView = sourceView

        fun getNameView(): TextView = nameView

        fun getDetailView(): TextView = detailView
    }

    companion object {

        /**
         * Removes the given fragment with an animation.
         */
        private fun closeFragment(fragment: TileStatusFragment, v: View) {
            // If the fragment is no longer attached to an activity, nothing is removed.
            val ctx = fragment.activity ?: return

            ctx.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(AnimRes.enter, AnimRes.exit)
                .remove(fragment)
                .commit()
        }

        private fun showDetails(switcher: ViewSwitcher, v: View) {
            switcher.displayedChild = 1
        }

        private fun showSummary(switcher: ViewSwitcher, v: View) {
            switcher.displayedChild = 0
        }

        /**
         * A single static slot, written by onResume and read by onPause.
         */
        private var statusHandler: TileStatusHandler? = null
    }
}
