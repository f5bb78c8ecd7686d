/*
 * Shows Mapsforge map suggestions for a location passed in the launching intent as the "lat" and
 * "lon" extras. If either extra is missing, the activity opens BrowseMapsforgeMapsFragmentActivity
 * and finishes. Otherwise it observes NearbyViewModel.results, builds a fresh SuggestionAdapter
 * for each list that arrives, and then asks the view model to load results near the coordinates.
 * Tapping a row shows a toast with that result's url.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.UnitFormatter

/**
 * Suggest Mapsforge maps for the user to select based on location.
 */
class SuggestMapsforgeMapsActivity : AppCompatActivity() {

    private class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    }

    private class SuggestionAdapter(
        private val context: Context,
        private val results: List<MfSearchResult>,
        private val onClick: (MfSearchResult) -> Unit
    ) :
        RecyclerView.Adapter<SuggestionViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
            val view: View = inflater.inflate(R.layout.item_suggestion, parent, false)
            return SuggestionViewHolder(view)
        }

        override fun getItemCount() = results.size


        override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
            val r = results[position]
            holder.titleView.text = r.name
            // The subtitle is the result's size, formatted as a byte count by UnitFormatter.
            holder.subtitleView.text = UnitFormatter.formatByteCount(context, r.size)
            // The listener is set again on every bind because holders are recycled, so each click
            // reports the result for the current position.
            holder.itemView.setOnClickListener {
                onClick(r)
            }
        }
    }

    private val viewModel: NearbyViewModel by viewModels()

    private fun showResultToast(clickedResult: MfSearchResult) =
        Toast.makeText(this, clickedResult.url, Toast.LENGTH_SHORT).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent.extras
        // Both coordinates are needed to search, so a partial location is handled the same as no
        // location.
        if (intent == null || !intent.containsKey("lat") || !intent.containsKey("lon")) {
            val intent = Intent(this, BrowseMapsforgeMapsFragmentActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_suggest)

        val rv = findViewById<RecyclerView>(R.id.recyclerview)
        rv.layoutManager = LinearLayoutManager(this)
        // The observer is registered before loadNearby, so the first list is delivered; each new
        // list replaces the whole adapter.
        viewModel.results.observe(this, Observer { results ->
            val a = SuggestionAdapter(this, results) { result: MfSearchResult -> showResultToast(result) }
            rv.adapter = a
        })
        // Both keys were checked above, so these reads get the passed values.
        val lat = intent.getDouble("lat")
        val lon = intent.getDouble("lon")
        viewModel.loadNearby(lat, lon)
    }

    companion object
}
