/*
 * Fetches nearby search results for one coordinate in the background and publishes them through
 * LiveData. loadNearby builds a query URL from the formatted latitude and longitude and fetches it
 * on the IO dispatcher. It then parses the "results" array into MfSearchResult items and, back on
 * Main, sets results. The loaded and inFlight flags allow only one load per view model.
 */
package com.miberen.mapapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.util.GeoUtils
import app.util.HttpUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class NearbyViewModel : ViewModel() {

    val results = MutableLiveData<ArrayList<MfSearchResult>>()

    private val httpClient = HttpUtils()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    private var loaded = false
    private var inFlight = false

    fun loadNearby(lat: Double, lon: Double) {
        // After the first load completes, loaded stays true, so later calls do nothing even when
        // they pass different coordinates.
        if (!loaded && !inFlight) {
            inFlight = true
            scope.launch {
                val list = try { withContext(Dispatchers.IO) {
                    val list = ArrayList<MfSearchResult>()
                    val url = StringBuilder("https://search.example/mfi/searchMFM?")
                        .append("lat=${GeoUtils.geometry.formatPrecise(lat)}&lon=${GeoUtils.geometry.formatPrecise(lon)}")
                        .toString()
                    val resp = httpClient.fetch(url)
                    resp.result?.let {
                        val json = JSONObject(it)
                        val mfres = json.getJSONArray("results")
                        for (index in  0 until mfres.length()) {
                            // Entries for which fromJson returns null are skipped, so one bad
                            // entry does not drop the rest.
                            val bean = MfSearchResult.fromJson(mfres.getJSONObject(index)) ?: continue
                            list.add(bean)
                        }
                    }

                    list
                } } catch (e: JSONException) {
                    inFlight = false
                    return@launch
                }

                // An empty list leaves results unchanged, so observers get no update for a
                // response without usable entries.
                if (list.isNotEmpty()) {
                    results.value = list
                }
                loaded = true
                inFlight = false
            }
        }
    }
}
