/*
 * Shows a status screen with a retry/close button and a button that opens the data URI from the
 * MapSettings specifics in an external viewer. onCreate checks the active network once and shows a
 * no-connection error if there is none. It also registers a connectivity receiver, which onDestroy
 * unregisters. Status messages go through showStatusText. A non-error message turns the retry
 * button into a close button by setting canFinish.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import app.util.ErrorLog
import com.miberen.mapapp.ui.EdgeToEdge2
import AppRes.CommonStrings

/**
 * Shows a status message together with a retry button and a button that opens the data URI.
 */
@StabilityInferred(parameters = 0)
class LCFActivity : AppCompatActivity() {

    private var connectivityReceiver: ConnectivityReceiver? = null

    private lateinit var retryButton: Button
    private lateinit var statusView: TextView

    /**
     * Set only by a non-error status; once true, a click on the button finishes the activity.
     */
    private var canFinish = false

    private fun showStatusRes(resId: Int, isError: Boolean) {
        showStatusText(getString(resId), isError)
    }

    /**
     * Error messages keep the button's current label, while non-error messages switch it to close.
     * In both cases the status becomes visible and the button is enabled again.
     */
    private fun showStatusText(text: String, isError: Boolean) {
        statusView.visibility = View.VISIBLE
        if (!isError) {
            retryButton.setText(StringIds.close)
            canFinish = true
        }
        statusView.text = text
        retryButton.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_lcf)

        // Insets are applied to the content view only when edge-to-edge is supported.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) EdgeToEdge2.applyInsets(findViewById(android.R.id.content))

        statusView = findViewById(IdRes.tv_status)

        val noMapTxt = findViewById<TextView>(IdRes.tv_no_map)
        // Lets long text in this view scroll inside the TextView.
        noMapTxt.movementMethod = ScrollingMovementMethod.getInstance()

        MapSettings.getSpecifics(this).createHelper(this)

        retryButton = findViewById(IdRes.bt_retry)
        retryButton.setOnClickListener { v: View ->
            if (!canFinish) {
                // While canFinish is false, a click only disables the button; the next status
                // message enables it again.
                retryButton.isEnabled = false
            } else {
                finish()
            }
        }
        val dataBt = findViewById<Button>(IdRes.bt_data)
        dataBt.setOnClickListener { v: View ->
            val uri: Uri
            // Failures from getDataUri or startActivity, such as ActivityNotFoundException when no
            // app handles the view intent, are logged and shown as a short toast.
            try {
                uri = MapSettings.getSpecifics(this).getDataUri()
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                ErrorLog.logException(e)
                val errMsg = e.localizedMessage
                Toast.makeText(this@LCFActivity, errMsg, Toast.LENGTH_SHORT).show()
            }
        }

        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo means there is no default network; both that case and a network
        // that is not connected show the error status.
        val netInfo = connectivityManager.activeNetworkInfo
        if (netInfo == null || !netInfo.isConnected) {
            showStatusRes(CommonStrings.no_connection, true)
        }

        connectivityReceiver = ConnectivityReceiver()
        // Registered here and unregistered in onDestroy; the null check there covers a destroy
        // that happens before this line runs.
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))


    }

    override fun onDestroy() {
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }

        // The receiver is unregistered before the superclass teardown runs.
        super.onDestroy()
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        }
    }
}
