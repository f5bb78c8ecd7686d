/*
 * Turns a JSON object into a simple two-column list. toBundle flattens the object's top-level keys
 * and values into parallel "labels" and "values" string lists in a Bundle, which serves as the
 * fragment's arguments. onCreateView zips the two lists back into label/value pairs. It hands
 * those pairs to an adapter that binds each one to a row of a vertical RecyclerView. Nested
 * objects and arrays are shown as their JSON text rather than expanded.
 */
package app.ui

import AppRes.IdRes
import AppRes.LayoutIds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONObject

import kotlin.math.min

class ImportedLayerFragment: DialogFragment() {

    companion object {
        /**
         * Both lists follow the order of json.keys(), so index i of labels matches index i of
         * values. An empty object gives two empty lists.
         */
        private fun parseJson(json: JSONObject): Pair<ArrayList<String>, ArrayList<String>> {
            val labels = ArrayList<String>()
            val values = ArrayList<String>()
            val keysIter = json.keys()
            var key: String

            while(keysIter.hasNext()) {
                key = keysIter.next()
                labels.add(key)
                // Every value, including a nested object, an array or JSONObject.NULL, is stored
                // through toString. A JSON null therefore shows as the text "null".
                values.add(json[key].toString())
            }
            return Pair(labels, values)
        }

        fun toBundle(json: JSONObject): Bundle {
            val args = parseJson(json)
            val b = Bundle()
            b.putStringArrayList("labels", args.first)
            b.putStringArrayList("values", args.second)
            return b
        }

        fun createArgs(json: JSONObject): Bundle = toBundle(json)
    }

    private data class LabeledValue(val label: String, val value: String)

    private class LabeledAdapter(
        private val inflater: LayoutInflater,
        private val items: List<LabeledValue>
    ): RecyclerView.Adapter<LabeledAdapter.LabeledViewHolder>() {

        /**
         * Looks up both text views once, when the holder is created, so binding only has to set
         * text.
         */
        class LabeledViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val labelView: TextView = itemView.findViewById(IdRes.labelText)
            val valueView: TextView = itemView.findViewById(IdRes.valueText)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabeledViewHolder {
            val view = inflater.inflate(LayoutIds.labeledItemLayout, parent, false)
            return LabeledViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: LabeledViewHolder, position: Int) {
            val item = items[position]
            holder.labelView.text = item.label
            holder.valueView.text = item.value
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.fragmentLayout, container, false)
        val ctx = requireContext()
        view.findViewById<RecyclerView>(IdRes.recycler).apply {
            layoutManager = LinearLayoutManager(ctx)
            // With no arguments, no adapter is set and the list stays empty.
            arguments?.let { b ->
                val labels = b.getStringArrayList("labels")
                val values = b.getStringArrayList("values")
                val items = mutableListOf<LabeledValue>()
                if(labels != null &&values != null) {
                    // Taking the shorter length keeps indexing in range if the lists differ. For
                    // example, 4 labels and 3 values show 3 rows.
                    val itemCount = min(labels.size, values.size)
                    var label: String
                    var value: String
                    for(i in 0 ..< itemCount) {
                        label = labels[i]
                        value = values[i]
                        items.add(LabeledValue(label, value))
                    }
                }
                adapter = LabeledAdapter(
                    requireActivity().layoutInflater,
                    items
                )
            }
        }

        return view
    }
}
