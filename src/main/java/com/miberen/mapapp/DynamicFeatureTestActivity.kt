/*
 * Shows a test screen that reports whether a dynamic feature module is installed, which of three
 * layer classes resolve, and whether GDAL-related classes and the proj native library load, and
 * lets the user trigger those calls or an install. onCreate registers the activity as the install
 * listener, binds the views, wires the buttons and runs refreshStatus once; onDestroy unregisters
 * it. An install stores its session id, and onStateUpdate refreshes only when that session reports
 * INSTALLED. Each probe catches its own failure and shows the error in its row, so later probes
 * still run.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import app.dynamicmodule.ModuleInstallDialog
import app.dynamicmodule.ReflectiveInitializer
import app.dynamicmodule.ReflectiveRunCheck
import app.dynamicmodule.SplitInstallHolder
import commonres.CommonStrings
import res.LabelFormatter
import res.LayerIds
import moduleres.ModuleStrings
import com.miberen.mapapp.R
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.TextUtils2
import app.util.getErrorMessage
import app.util.getErrorText
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus

/**
 * Debug/test screen for the dynamic-feature modules.
 */
class DynamicFeatureTestActivity : AppCompatActivity(), SplitInstallStateUpdatedListener {

    /**
     * Taken from SplitInstallHolder in onCreate and shared by refreshStatus, the install button
     * and listener registration.
     */
    private lateinit var splitManager: SplitInstallManager
    /**
     * Id of the install session started by the install button; it stays -1 until startInstall
     * succeeds.
     */
    private var sessionId = -1

    private lateinit var statusView: TextView
    private lateinit var installedModulesView: TextView
    private lateinit var oziView: InlineLabelAndValueView
    private lateinit var geoPdfView: InlineLabelAndValueView
    private lateinit var geoTiffView: InlineLabelAndValueView
    private lateinit var gdalAppInitView: InlineLabelAndValueView
    private lateinit var gdalSystemCheckView: InlineLabelAndValueView
    private lateinit var gdalLoadLibView: InlineLabelAndValueView
    private lateinit var gdalLoadLib2View: InlineLabelAndValueView
    private lateinit var agdlView: InlineLabelAndValueView
    /**
     * Looks up whether a layer class exists for a given name; it is set in onCreate before
     * refreshStatus first runs.
     */
    private lateinit var mapSpecs: LayerProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and insets are applied after
        // setContentView, both only when EdgeToEdge2 reports support.
        val edgeToEdgeSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (edgeToEdgeSupported) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)

        val sih = SplitInstallHolder.get(this)
        splitManager = sih.manager
        mapSpecs = MapSettings.getSpecifics(this)
        // Registered here and unregistered in onDestroy, so onStateUpdate receives updates only
        // while the activity exists.
        splitManager.registerListener(this)

        setContentView(LabelFormatter.activity_dynamic_feature_test)

        if (edgeToEdgeSupported) {
            EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
        }

        findViewById<TextView>(R.id.tv_module_name).setText(LayerIds.module_name)
        statusView = findViewById(R.id.tv_status)
        installedModulesView = findViewById(R.id.tv_installed_modules)
        oziView = findViewById(R.id.lav_ozi)
        geoTiffView = findViewById(R.id.lav_geotiff)
        geoPdfView = findViewById(R.id.lav_geopdf)
        gdalAppInitView = findViewById(R.id.lav_gdal_app_init)
        gdalSystemCheckView = findViewById(R.id.lav_gdal_system_check)
        gdalLoadLibView = findViewById(R.id.lav_gdal_load_lib)
        gdalLoadLib2View = findViewById(R.id.lav_gdal_load_lib2)
        agdlView = findViewById(R.id.lav_agdl)

        // The buttons call companion functions with the activity passed in explicitly; none of the
        // four uses its View argument.
        val activity = this
        findViewById<Button>(R.id.bt_gdal_init).setOnClickListener { v -> onGdalInitClick(activity, v) }
        findViewById<Button>(R.id.bt_gdal_system_check).setOnClickListener { v -> onGdalCheckClick(activity, v) }
        findViewById<Button>(R.id.bt_install_module).setOnClickListener { v -> onInstallModuleClick(activity, v) }
        findViewById<Button>(R.id.bt_show_module_dialog).setOnClickListener { v -> showModuleFragment(activity, v) }

        // refreshStatus catches the failures of the GDAL, AGDL and library probes itself; this
        // catch covers the rest, such as the module, layer and storage lookups, and shows the
        // error in the status line.
        try {
            refreshStatus()
        } catch (e: Exception) {
            statusView.text = getErrorText(e, this)
            ErrorLog.logException(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        splitManager.unregisterListener(this)
    }

    /**
     * Refresh the views with information about the installed modules and their features.
     */
    private fun refreshStatus() {
        // The status compares the installed module names with the name held in the
        // LayerIds.module_name resource.
        statusView.text = if (splitManager.getInstalledModules().contains(getString(LayerIds.module_name))) {
            "Installed"
        } else {
            "Not installed"
        }

        // An empty set shows the CommonStrings.none text; otherwise the module names are joined
        // with TextUtils2.joinWith.
        if (splitManager.getInstalledModules().isEmpty()) {
            installedModulesView.setText(CommonStrings.none)
        } else {
            installedModulesView.text = TextUtils2.joinWith(splitManager.getInstalledModules().toTypedArray())
        }

        // The two arrays are matched by index: "tc.ozi" goes to oziView, "tc.geopdf" to geoPdfView
        // and "tc.geotiff" to geoTiffView, so both arrays must keep the same order and length.
        val installedLayers = arrayOf("tc.ozi", "tc.geopdf", "tc.geotiff")
        val installedLayerViews = arrayOf(oziView, geoPdfView, geoTiffView)
        for (i in installedLayers.indices) {
            val labelName = installedLayers[i]
            val iv = installedLayerViews[i]
            // A found layer class shows "Present"; a null lookup shows the literal text "null".
            if (mapSpecs.findLayerClass(labelName) != null) {
                iv.valueText = "Present"
            } else {
                iv.valueText = "null"
            }
        }

        // The same root storage directory is passed to both the initializer and the system check.
        val storage = MapFileStorage.getRootStorageDir(this)

        // ReflectiveInitializer / ReflectiveRunCheck look up the GDAL classes by name;
        // when a class is missing, the error text is shown instead.
        try {
            val initializer = ReflectiveInitializer("com.miberen.mapapp.GDALAppStartInitializer")
            initializer.initialize(this, storage)
            gdalAppInitView.valueText = getString(CommonStrings.ok)
        } catch (e: Exception) {
            gdalAppInitView.valueText = getErrorText(e, this)
            ErrorLog.logException(e)
        }

        try {
            val systemCheck = ReflectiveRunCheck(this, "com.miberen.mapapp.GDALSystemCheck", "GDAL")
            val status = systemCheck.runCheck(this, storage)
            // The row shows the toString of the check's result, not a fixed OK text.
            gdalSystemCheckView.valueText = status.toString()
        } catch (e: Exception) {
            gdalSystemCheckView.valueText = getErrorText(e, this)
            ErrorLog.logException(e)
        }

        // AGDL is only probed here by instantiating it reflectively.
        try {
            // This needs a public constructor taking a Context; the application context is passed,
            // and the new instance is not kept.
            val cls = Class.forName("com.miberen.mapapp.AGDL")
            val ctr = cls.getConstructor(Context::class.java)
            ctr.newInstance(applicationContext)
            agdlView.valueText = getString(CommonStrings.ok)
        } catch (e: Exception) {
            agdlView.valueText = getErrorText(e, this)
            ErrorLog.logException(e)
        }

        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; its
        // toString is shown instead of getErrorText.
        try {
            System.loadLibrary("proj")
            gdalLoadLibView.valueText = getString(CommonStrings.ok)
        } catch (e: Exception) {
            gdalLoadLibView.valueText = getErrorText(e, this)
        } catch (e: UnsatisfiedLinkError) {
            gdalLoadLibView.valueText = e.toString()
        }

        try {
            // This is a second way to load the same proj library, through the Play Core helper
            // that takes the Context; its result goes to its own row.
            SplitInstallHelper.loadLibrary(this, "proj")
            gdalLoadLib2View.valueText = getString(CommonStrings.ok)
        } catch (e: Exception) {
            gdalLoadLib2View.valueText = getErrorText(e, this)
        } catch (e: UnsatisfiedLinkError) {
            gdalLoadLib2View.valueText = e.toString()
        }
    }

    override fun onStateUpdate(state: SplitInstallSessionState) {
        // Only updates for the session started by the install button count, and among its statuses
        // only INSTALLED triggers a refresh.
        if (state.sessionId() == sessionId) {
            when (state.status()) {
                SplitInstallSessionStatus.INSTALLED -> {
                    refreshStatus()
                }
            }
        }
    }

    companion object {
        /**
         * Runs the same initializer as refreshStatus on demand and reports success or the error in
         * the status line rather than in the GDAL row.
         */
        private fun onGdalInitClick(activity: DynamicFeatureTestActivity, view: View) {
            val initializer = ReflectiveInitializer("com.miberen.mapapp.GDALAppStartInitializer")
            try {
                val storage = MapFileStorage.getRootStorageDir(activity)
                initializer.initialize(activity, storage)
                activity.statusView.text = "GDALAppStartInitialzer called successfully"
            } catch (e: Exception) {
                ErrorLog.logException(e)
                activity.statusView.text = getErrorText(e, activity)
            }
        }

        /**
         * Runs the GDAL system check on demand; its returned status is discarded, so the status
         * line only says that the call returned without throwing.
         */
        private fun onGdalCheckClick(activity: DynamicFeatureTestActivity, view: View) {
            val systemCheck = ReflectiveRunCheck(activity, "com.miberen.mapapp.GDALSystemCheck", "GDAL")
            try {
                val storage = MapFileStorage.getRootStorageDir(activity)
                systemCheck.runCheck(activity, storage)
                activity.statusView.text = "GDALSytemcheck called successfully"
            } catch (e: Exception) {
                ErrorLog.logException(e)
                activity.statusView.text = getErrorText(e, activity)
            }
        }

        /**
         * Requests installation of the module named by LayerIds.module_name. Success only stores
         * the session id; the refresh comes later through onStateUpdate once that session reaches
         * INSTALLED. Failures are shown as a long toast.
         */
        private fun onInstallModuleClick(activity: DynamicFeatureTestActivity, view: View) {
            val request = SplitInstallRequest.newBuilder()
                .addModule(activity.getString(LayerIds.module_name))
                .build()
            val splitManager = activity.splitManager

            val task = splitManager.startInstall(request)
            task.addOnSuccessListener { sid ->
                activity.sessionId = sid
            }
            task.addOnFailureListener { e ->
                Toast.makeText(activity, e.getErrorMessage(), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Shows ModuleInstallDialog through DialogHelper, passing the module name and title as the
         * "modName" and "modTitle" arguments.
         */
        private fun showModuleFragment(activity: DynamicFeatureTestActivity, view: View) {
            val df = ModuleInstallDialog()
            val b = Bundle()
            b.putString("modName", activity.getString(LayerIds.module_name))
            b.putString("modTitle", activity.getString(ModuleStrings.title))
            df.arguments = b
            DialogHelper.showDialogFragment(activity, df)
        }
    }
}
