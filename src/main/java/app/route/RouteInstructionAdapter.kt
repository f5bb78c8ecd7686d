/*
 * Binds a list of route instructions to rows. Each row shows the position, the text, the
 * cumulative distance and time before that instruction, the point index range and a sign view.
 * Cumulative values are recomputed on each bind by summing all earlier entries, and tapping a row
 * hands its instruction to cb.
 */
package app.route

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.RouteSignView
import geo.RouteInstruction

/**
 * [RecyclerView.Adapter] to show [geo.RouteInstruction]s.
 *
 */
class RouteInstructionAdapter(private val ctx: Context, private val instructions: List<RouteInstruction>, private val cb: (item: RouteInstruction) -> Unit) :
    RecyclerView.Adapter<RouteInstructionAdapter.RouteInstructionViewHolder>() {

    private val inflater = LayoutInflater.from(ctx)
    private val formatter = DistanceFormatter()


    class RouteInstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexView: TextView = itemView.findViewById(ResourceIds.tvIndex)
        val nameView: TextView = itemView.findViewById(ResourceIds.tvName)
        val distanceView: TextView = itemView.findViewById(ResourceIds.tvItemDistance)
        val timeView: TextView = itemView.findViewById(ResourceIds.tvTime)
        val numberView: TextView = itemView.findViewById(ResourceIds.tvIndexRange)
        val instructionView: TextView = itemView.findViewById(ResourceIds.tvInstruction)
        val signView: RouteSignView = itemView.findViewById(ResourceIds.signView)
    }

    /**
     * Sums distance over every entry before the first equal instance that indexOf finds. For
     * example, distances 100, 200 and 50 give 300 for the third row. An instruction that is not
     * found gives index -1 and a total of 0. The cost grows linearly with position.
     */
    private fun distanceBefore(instruction: RouteInstruction): Double {
        val ofInstruction = instructions.indexOf(instruction)
        var total = 0.0
        for (i in 0 until ofInstruction) {
            total += instructions[i].distance
        }
        return total
    }

    /**
     * Same summing scheme as distanceBefore, applied to duration.
     */
    private fun timeBefore(instruction: RouteInstruction): Long {
        val ofInstruction = instructions.indexOf(instruction)
        var total = 0L
        for (i in 0 until ofInstruction) {
            total += instructions[i].duration
        }
        return total
    }

    /**
     * Falls back to the sign's label when text is null or blank, and to an empty string when that
     * label is null as well.
     */
    private fun textOf(instruction: RouteInstruction): String {
        val instructionText = instruction.text
        return if (instructionText != null && !instructionText.isBlank()) instructionText else {
            instruction.sign.getLabel(ctx) ?: ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteInstructionViewHolder {
        val view = inflater.inflate(ResourceIdBlockA.routeInstructionItem, parent, false)
        return RouteInstructionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RouteInstructionViewHolder, position: Int) {
        val vh = holder
        val routeInstruction = instructions[position]

        vh.indexView.text = (position + 1).toString()
        vh.nameView.text = textOf(routeInstruction)

        // Distance and time are the amounts reached before this instruction starts, so the first
        // row shows zero.
        vh.distanceView.text = UnitFormatter.formatDistance(distanceBefore(routeInstruction), formatter).format(ctx, DistanceFormatter.Style.SHORT)
        vh.timeView.text = UnitFormatter.formatDurationText(timeBefore(routeInstruction))

        vh.instructionView.text = routeInstruction.sign.getLabel(ctx) ?: ""
        // Shows the instruction's point index range, for example 12-20.
        vh.numberView.text = "${routeInstruction.startIndex}-${routeInstruction.endIndex}"

        vh.signView.setRouteInstruction(routeInstruction)

        with(holder) {
            // Each bind replaces the previous listener, so a recycled row reports the instruction
            // it currently shows.
            itemView.setOnClickListener {
                cb(routeInstruction)
            }
        }
    }

    override fun getItemCount(): Int {
        return instructions.size
    }

}
