/*
 * Runs the map app's startup sequence and reports its outcome through LiveData. Construction bumps
 * a launch counter and writes preference defaults. checkStorageState then works on the IO
 * dispatcher: storage check, plugin setup, first-run scale, layer id, database and style loading,
 * and starting the tracking service. Progress steps are posted to the main thread along the way,
 * and the final StorageState replaces AboutToStart in state.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.util.ErrorLog
import app.util.FileUtils
import app.util.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import v.CommonStrings

@Suppress("UsePropertyAccessSyntax")
class MapViewModel(app: Application) : AndroidViewModel(app) {

	val progress = MutableLiveData(0)
	val message = MutableLiveData("")

	/**
	 * Holds AboutToStart until checkStorageState posts its result.
	 */
	val state = MutableLiveData(StorageState.AboutToStart)

	private val repository: LayerProvider = MapSettings.getSpecifics(app.applicationContext)

	private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

	private var layerId: Long = 0L

	var layerLoaded = false

	var trackingEnabled = false

	init {
		// Read and written back plus one each time this view model is constructed.
		val sc = prefs.getInt("app_sc", 0)
		val ede = prefs.edit()
		ede.putInt("app_sc", sc + 1)
		ede.apply()

		val ctx = app.applicationContext

		// Passing false keeps values the user already stored.
		PreferenceManager.setDefaultValues(ctx, PrefRes.preferences, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsMap, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsTracks, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsRoutes, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsGps, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsUnits, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsDisplay, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsLayers, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsCache, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsNavigation, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsGeneral, false)
		PreferenceHelper.initDefaults(ctx, PrefRes.prefsSensors, false)

		StyleDefaults.getInstance(ctx).writeDefaults(ctx, prefs, false)
	}

	private suspend fun setProgressStep(step: Int) {
		// LiveData.value may only be set on the main thread; only step 1 also sets a message.
		withContext(Dispatchers.Main) {
			progress.value = step
			val ctx = getApplication<Application>().applicationContext
			when (step) {
				1 -> {
					message.value = ctx.getString(CommonStrings.startupCheckingStorage)
				}
			}
		}
	}

	private suspend fun resumeStartup() {
	}

	fun checkStorageState() {
		// Launched on Main so the IO result can be assigned to state directly.
		CoroutineScope(Dispatchers.Main).launch {
			state.value = withContext(Dispatchers.IO) {
				// Starts Ok and can only drop to WarningLowMemory; a caught exception still
				// returns whichever of these was set.
				var state = StorageState.Ok
				try {
					setProgressStep(1)

					setProgressStep(3)
					resumeStartup()

					/* Check if we can write on the storage */
					val ctx = getApplication<Application>().applicationContext
					val storageDir = AppUtils.getRootStorageDir(ctx)
					if (!FileUtils.isWritable(storageDir)) {
						// Early return skips plugins, scale, layer and service setup.
						return@withContext StorageState.ErrorCacheDirNotWritable
					}
					// Below 1024 * 1024 = 1,048,576 free bytes this only warns, and startup
					// continues.
					if (storageDir.exists() && FileUtils.getAvailableSpace(storageDir) < 1024 * 1024) {
						state = StorageState.WarningLowMemory
					}

					repository.createPlugins(getApplication())?.forEach {
						it.initialize(ctx, storageDir)
					}

					// Initialize the initial scale
					val bsInited = prefs.getBoolean("bs.inited", false)

					// Runs once, since the flag is saved with the scale; a density of 0 leaves the
					// flag unset so the next start retries.
					if (!bsInited) {
						val con = ctx.resources.configuration
						val densityDpi = con.densityDpi
						if (densityDpi != 0) {
							// Density relative to the 160 dpi baseline, e.g. 480 dpi gives 3.0
							// before clampScale.
							val initScale = AppUtils.clampScale(densityDpi / android.util.DisplayMetrics.DENSITY_DEFAULT.toFloat(), 2)
							val ede = prefs.edit()
							ede.putFloat("map.scale", initScale)
							ede.putBoolean("bs.inited", true)
							ede.apply()
						}
					}

					resumeStartup()

					setProgressStep(4)
					// A missing key reads as -1 and is raised to 0; a stored 7 stays 7.
					layerId = 0L.coerceAtLeast(prefs.getLong("map.layer.id", -1L))

					/* Load the resources */
					LayerDatabase.getOrCreate(ctx)
					setProgressStep(5)
					repository.getStyleProvider(ctx)
					resumeStartup()
					setProgressStep(7)

					/* Start the tracking service */
					ctx.startService(Intent(ctx, TrackingService::class.java))

					resumeStartup()
					setProgressStep(9)
				} catch (e: Exception) {
					ErrorLog.logExceptionWithTag(e)
				}
				return@withContext state
			}
		}
	}

	enum class StorageState {
		Ok, WarningLowMemory, ErrorCacheDirNotWritable, AboutToStart
	}
}
