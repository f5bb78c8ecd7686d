/*
 * Fetches the Mapsforge map index for "mf_idx" and, when the response names a download, adds a
 * fragment that saves a .map file into the app's mapsforge directory. The request starts only on
 * first creation, since a recreated activity keeps its fragments. Results arrive through
 * onSearchResult and failures through onError.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import org.json.JSONException
import org.json.JSONObject
import AppRes.IdRes
import AppRes.LayoutIds
import AppRes.ResStrings
import app.util.logExceptionWithTag
import com.miberen.mapapp.ui.EdgeToEdge2
import java.io.File

/**
 * Activity to browse for (Mapsforge) maps to download.
 */
class BrowseMapsforgeMapsFragmentActivity : BaseLayoutActivity(), OnResultListener, ErrorListener {

    private lateinit var rootView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_browse_mapsforge)

        rootView = findViewById(IdRes.root_view)
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(rootView)
            enableEdgeToEdge()
        }

        if (savedInstanceState == null) {
            val url = RouteWebClient.buildLayersUrl(this, "mf_idx")
            RouteWebClient.fetchAsync(this, url, this, this)
        }
    }

    /**
     * Returns early if the activity is finishing. Only the first array entry is used, and only if
     * it has "tsUrl"; a JSON error is logged and shown as a generic error toast.
     */
    override fun onSearchResult(result: JSONObject) {
        if (isFinishing) return

        result?.also { jo ->
            if (jo.has("result")) {
                try {
                    jo.getJSONArray("result").getJSONObject(0)?.also { maprec ->
                        if (maprec.has("tsUrl")) {
                            val f = WebDownloadFragment()
                            val extras = Bundle()
                            extras.putString("url", maprec.getString("tsUrl"))
                            extras.putString("dl.dir", getMapsforgeDir(applicationContext).absolutePath)
                            extras.putString("dl.fext", ".map")
                            extras.putString("contentTypeId", "mapsforge")
                            extras.putString("mime_type", "application/map")
                            extras.putBoolean("show.go_back", true)
                            f.arguments = extras

                            supportFragmentManager.beginTransaction().add(IdRes.root_view, f).commit()
                        }
                    }
                } catch (e: JSONException) {
                    logExceptionWithTag(e)
                    Toast.makeText(this, getString(ResStrings.generic_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Shows the given message, or the generic error string when it is null.
     */
    override fun onError(errorCode: ErrorListener.ErrorCode, errMsg: String?) {
        val msg: String = errMsg ?: getString(ResStrings.generic_error)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {

        /**
         * Creates the folder under the root storage directory when missing; mkdir creates only
         * this last level, not missing parents.
         */
        fun getMapsforgeDir(ctx: Context): File {
            val f = File(AppUtils.getRootStorageDir(ctx), "mapsforge")
            if (!f.exists()) f.mkdir()
            return f
        }
    }
}
