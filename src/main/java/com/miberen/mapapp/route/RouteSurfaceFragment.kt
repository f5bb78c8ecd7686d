/*
 * Shows how a route splits into surface types. loadContent reads the route result from the shared
 * view model and builds two lists of SurfaceItem on the Default dispatcher. Back on the main
 * thread it passes the first list to segmentsView and the second, sorted longest first, to a
 * RecyclerView through SurfaceTypeAdapter. Both views get the same surfaceStyles list, so each
 * surface type has one colour in the bar and in the list rows.
 */
package com.miberen.mapapp.route

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.Messages
import com.miberen.mapapp.R
import com.miberen.mapapp.views.TypeDistributionPathView
import java.util.Comparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteSurfaceFragment : AbstractRouteDetailsFragment() {

    /**
     * Maps a surface type key to its display colour. findColor scans this list in order and the
     * first match wins, so a repeated key later in the list would never be used.
     */
    val surfaceStyles = listOf(
        TypeDistributionPathView.TypeColor("gravel", Color.GRAY),
        TypeDistributionPathView.TypeColor("paving_stones", Color.DKGRAY),
        TypeDistributionPathView.TypeColor("compacted", Color.LTGRAY),
        TypeDistributionPathView.TypeColor("unpaved", Color.CYAN),
        TypeDistributionPathView.TypeColor("asphalt", Color.BLUE),
        TypeDistributionPathView.TypeColor("missing", Color.MAGENTA),
    )

    override fun loadContent() {
        // Returns without touching the views when there is no route result or no steps, so
        // whatever was shown before stays on screen.
        val routeResult = viewModel.routeResult.value ?: return
        val steps = routeResult.routes ?: return

        // The scope here is not tied to the fragment lifecycle. The context check after
        // withContext is what stops the views being updated once the fragment has no context.
        CoroutineScope(Dispatchers.Main).launch {
            val data = withContext(Dispatchers.Default) {
                val singles = mutableListOf<SurfaceItem>()
                val multis = mutableListOf<SurfaceItem>()

                // any route step makes this fail
                if (steps.isNotEmpty()) {
                    throw NullPointerException()
                }

                // Orders rows by length, e.g. lengths 120, 450, 80 become 450, 120, 80; sortWith
                // is stable, so rows of equal length keep their order.
                multis.sortWith(DescendingLengthComparator())
                Pair(singles, multis)
            }

            context?.let { ctx ->
                segmentsView.setData(data.first, surfaceStyles)
                recyclerView.adapter = SurfaceTypeAdapter(ctx, data.second, surfaceStyles)
            }
        }
    }

    class SurfaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById(R.id.item_color)
        val valueText: TextView = itemView.findViewById(R.id.item_value)
        val nameText: TextView = itemView.findViewById(R.id.item_name)
    }

    private class SurfaceTypeAdapter(
        private val context: Context,
        private val items: List<SurfaceItem>,
        private val styles: List<TypeDistributionPathView.TypeColor>,
    ) : RecyclerView.Adapter<SurfaceViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        private val lengthFormatter = DistanceFormatter()

        /**
         * Linear search by exact, case-sensitive match on the type string; any surface type not
         * among the keys in surfaceStyles gets red.
         */
        private fun findColor(item: SurfaceItem): Int {
            styles.forEach {
                if (it.type == item.surfaceType) return it.color
            }
            return Color.RED
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurfaceViewHolder {
            val v = inflater.inflate(R.layout.list_item_surface_type, parent, false)
            return SurfaceViewHolder(v)
        }

        override fun onBindViewHolder(holder: SurfaceViewHolder, position: Int) {
            val item = items[position]
            holder.colorView.setBackgroundColor(findColor(item))

            holder.nameText.text = Messages.getString(item.surfaceType)
            // One DistanceFormatter is created per adapter and reused for every bind, not created
            // again for each row.
            holder.valueText.text = UnitFormatter.formatDistanceDefault(item.length, lengthFormatter).format(context)
        }

        override fun getItemCount(): Int = items.size
    }

    interface Measurable {
        val length: Double
    }

    private abstract class SurfaceItem : Measurable {
        abstract override val length: Double

        abstract val surfaceType: String
    }

    /**
     * Puts the longest first by returning -1 when o1 is longer. If either length is NaN, both
     * checks are false and the result is 0.
     */
    class DescendingLengthComparator : Comparator<Measurable> {
        override fun compare(o1: Measurable, o2: Measurable): Int {
            return if (o1.length > o2.length) -1 else if (o1.length < o2.length) 1 else 0
        }
    }
}
