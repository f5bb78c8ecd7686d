/*
 * Feeds a RecyclerView with one image per waypoint icon and reports taps as the icon's type code.
 * onCreateViewHolder inflates the item layout, and onBindViewHolder delegates to bindIcon. Each
 * click listener that bindIcon sets calls the optional OnIconClickListener.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.WaypointIcons

class IconAdapter(
    ctx: Context,
    private val icons: List<WaypointIcons.MapIcon>,
    private val listener: OnIconClickListener?
) :
    RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

    private val context: Context = ctx
    private val inflater = LayoutInflater.from(ctx)

    companion object {
        // Only the icon's type is passed on; the view argument is not used, and with a null
        // listener taps are ignored.
        private fun IconAdapter.notifyIconClicked(
            icon: WaypointIcons.MapIcon,
            v: View
        ) {
            listener?.onIconSelected(icon.type)
        }
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(ResourceIds.iconView)

        fun getIconView(): ImageView = iconView
    }

    interface OnIconClickListener {
        fun onIconSelected(code: Int)
    }

    fun bindIcon(
        holder: IconViewHolder,
        iconPos: Int
    ) {
        // iconPos must lie in 0 until icons.size, the range getItemCount reports.
        val icon = icons[iconPos]
        holder.getIconView().setImageResource(icon.drawableRes)

        // The listener is replaced on every bind, so a recycled holder reports the icon now at its
        // position, not an earlier one.
        holder.getIconView().setOnClickListener { v ->
            notifyIconClicked(
                icon = icon,
                v = v,
            )
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IconViewHolder {
        return IconViewHolder(inflater.inflate(ResourceIdBlockA.iconListItem, parent, false))
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    override fun onBindViewHolder(
        holder: IconViewHolder,
        position: Int
    ) {
        bindIcon(
            holder = holder,
            iconPos = position,
        )
    }
}
