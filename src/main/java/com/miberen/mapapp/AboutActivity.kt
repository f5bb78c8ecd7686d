/*
 * Shows the app's name, version, revision and build texts and offers buttons and menu entries that
 * lead to the privacy policy, the licenses, the system check and the system info. The companion
 * object tries once, when the class is first used, to load a resource bundle named after this
 * class. The revision and build texts are read from that bundle through getBundleString. Menu ids
 * 16 and 17 tie together onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected, so
 * all three must change together.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.preference.PreferenceManager
import app.ui.ImportedLayerFragment
import app.util.DeviceInfo
import app.util.DialogHelper
import app.util.ErrorLog
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.EdgeToEdge2
import ext.getStringWithSuffix
import java.io.ByteArrayOutputStream
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Shows the version and build information of the application and leads to the privacy policy,
 * the software licenses, the system check and the system info.
 */
@Suppress("MemberVisibilityCanBePrivate")
class AboutActivity : BaseMapActivity3() {

    companion object {
        /**
         * Being a val, this path is fixed for the life of the class.
         */
        private val resourcePath: String? = null
        private var bundle: ResourceBundle? = null
        private val versionName: String?
        private val buildTimestamp: Long

        /**
         * Runs once when the class is loaded. If anything throws, the error is logged and
         * versionName stays null and buildTimestamp stays -1, and the screen then falls back to
         * the bundle texts.
         */
        init {
            var verName: String? = null
            var ts: Long = -1
            try {
                bundle = ResourceBundle.getBundle(AboutActivity::class.java.name)

                if (null != resourcePath) {
                    val baos = ByteArrayOutputStream()

                    RsaStreamCipher.getInstance().transform(
                        AboutActivity::class.java.getResourceAsStream(resourcePath), baos
                    )

                    // first line: version name, second line: build timestamp
                    val split = baos.toString("utf-8").split("\n".toRegex()).dropLastWhile {
                        it.isEmpty()
                    }.toTypedArray()
                    if (split.size > 1) {
                        verName = split[0]
                        ts = split[1].toLong()
                    }
                }
            } catch (e: Exception) {
                ErrorLog.e(e)
            }
            versionName = verName
            buildTimestamp = ts
        }
    }

    /**
     * Gives the bundle value for the key, or the key itself when the bundle lacks it. When the
     * bundle could not be loaded at all, it gives the not_available text built by
     * getStringWithSuffix.
     */
    private fun getBundleString(key: String): String {
        return bundle?.let {
            try {
                it.getString(key) ?: key
            } catch (mre: MissingResourceException) {
                key
            }
        } ?: getStringWithSuffix(R.string.not_available)
    }

    /**
     * Builds text such as "Version : 2.1 (42)". When AppUtils reports the version code as -1, the
     * part in brackets is left out.
     */
    private fun buildVersionText(ctx: Context): String {
        val sb = StringBuilder("${getString(R.string.version)} : ${AppUtils.getVersionName(ctx)}")
        val verCode = AppUtils.getVersionCode(ctx)
        if (verCode != -1) {
            sb.append(" ($verCode)")
        }
        return sb.toString()
    }

    /**
     * See which device this app is running on.
     */
    private fun showSystemInfoDialog(obscured: Boolean) {
        // The flag is passed on to DeviceInfo.buildInfoTable. The table comes back as two parallel
        // lists: the first holds the labels and the second holds the values.
        val systemInfo = DeviceInfo.buildInfoTable(this, obscured)
        val dlg = ImportedLayerFragment()
        val args = Bundle()
        // The keys "labels" and "values" must match what ImportedLayerFragment reads from its
        // arguments.
        args.putStringArrayList("labels", ArrayList(systemInfo.first))
        args.putStringArrayList("values", ArrayList(systemInfo.second))
        dlg.arguments = args
        DialogHelper.showDialog(this, dlg)
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        // Called after super.finish() so that the slide-out animation is used for leaving this
        // screen; 0 means no enter animation for the screen shown next.
        overridePendingTransition(0, R.anim.slide_out)
    }

    /**
     * @see Activity.onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        // Insets are only applied when EdgeToEdge2 reports that it is enabled; otherwise the
        // default layout is kept.
        EdgeToEdge2.run {
            if (isEnabled()) {
                val ctView: ViewGroup = findViewById(android.R.id.content)
                enableOnActivity(ctView)
                enableEdgeToEdge()
            }
        }

        val appNameLabelV: TextView = findViewById(R.id.app_name_v)
        val appVersionV: TextView = findViewById(R.id.app_version_v)
        val appRevisionV: TextView = findViewById(R.id.app_revision_v)
        val appBuildV: TextView = findViewById(R.id.app_build_v)
        // every seventh click on the icon shows the system info including debug details
        findViewById<ImageView>(R.id.app_icon_v).setOnClickListener(object : View.OnClickListener {
            // Counts clicks for this listener only, so the count starts again at 0 each time the
            // activity is created.
            private var _nrClicks = 0
            override fun onClick(v: View) {
                // The dialog opens on the 7th, 14th, 21st and every later multiple-of-7 click; a
                // count of 8 gives r = 1 and nothing happens.
                val r = ++_nrClicks % 7
                if (r == 0) {
                    showSystemInfoDialog(true)
                }
            }
        })

        appNameLabelV.setText(R.string.app_name)
        appVersionV.text = buildVersionText(applicationContext)
        appRevisionV.text = "${getString(R.string.revision)}: ${getBundleString("revision")}"
        // When a versionName was read, it is shown exactly as read; otherwise the text falls back
        // to the bundle's "build" entry.
        appBuildV.text = versionName ?: "Build   : ${getBundleString("build")}"
        findViewById<Button>(R.id.privacy_policy_b).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyFragmentActivity::class.java))
        }
        findViewById<Button>(R.id.license_b).setOnClickListener {
            startActivity(Intent(this, SoftwareLicensesFragmentActivity::class.java))
        }
        findViewById<TextView>(R.id.status_tv).run {
            val tlSpecs = MapSettings.getSpecifics(this@AboutActivity)
            val downloader = tlSpecs.run {
                createDownloader(application)
            }
            // The status line is only filled and made visible for downloaders that are a
            // PurchasableProduct; otherwise it keeps the visibility set in the layout.
            if (downloader is PurchasableProduct) {
                text = downloader.getStatusText(this@AboutActivity)
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * @see Activity.onCreateOptionsMenu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Id 16 is the system check and id 17 the system info; onOptionsItemSelected and
        // onPrepareOptionsMenu use the same numbers.
        menu.add(0, 16, 0, R.string.system_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 17, 0, R.string.system_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    /**
     * @see Activity.onOptionsItemSelected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            16 -> {
                startActivity(Intent(this, SystemCheckActivity::class.java))
                true
            }
            17 -> {
                showSystemInfoDialog(false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * @see Activity.onPrepareOptionsMenu
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // When the preference has never been written, the default false shows the failed icon.
        val allOK = prefs.getBoolean("all_syschecks_passed", false)
        menu.findItem(16)?.setIcon(if (allOK) R.drawable.ic_syscheck_ok else R.drawable.ic_syscheck_failed)
        return super.onPrepareOptionsMenu(menu)
    }
}
