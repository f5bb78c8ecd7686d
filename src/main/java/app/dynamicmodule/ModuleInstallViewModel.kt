/*
 * Runs one split install session for one module and publishes its state as LiveData for the
 * dialog. The view model registers itself as the shared manager's listener on creation and
 * unregisters when cleared. startInstall records the module and title and sends the request. The
 * success listener stores the session id, and onStateUpdate uses that id to keep only updates for
 * its own session. Downloading updates progress and size. Installed reports completion to the
 * holder's callback. Failure or cancellation sets the error text. Installed, failed and canceled
 * all set the finished flag.
 */
package app.dynamicmodule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.util.ErrorTextResolver
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus

/**
 * Install a module.
 *
 */
class ModuleInstallViewModel(app: Application) : AndroidViewModel(app),
    SplitInstallStateUpdatedListener {

    val titleData: MutableLiveData<String?> = MutableLiveData()
    val progressData = MutableLiveData<Float>()
    var statusData: MutableLiveData<String?> = MutableLiveData()
        private set
    var finishedData = MutableLiveData(false)
        private set

    /**
     * The holder is shared, so every view model uses the same manager and completion callback.
     */
    private val holder = SplitInstallHolder.getOrCreate(getApplication<Application>().applicationContext)
    private val installManager = holder.manager
    var moduleName: String? = null
        private set
    // no install session started yet
    private var sessionId: Int = -1

    var sizeBytes: Long = 0L
        private set

    var failed = false
        private set

    init {
        installManager.registerListener(this)
    }

    override fun onStateUpdate(siss: SplitInstallSessionState) {
        // sessionId stays -1 until the start task succeeds, so updates that arrive before then, or
        // that belong to other sessions, are ignored.
        if (siss.sessionId() != sessionId)
            return

        when (siss.status()) {
            SplitInstallSessionStatus.DOWNLOADING -> {
                sizeBytes = siss.bytesDownloaded()
                // For example, 3,000,000 of 12,000,000 bytes gives 0.25.
                val pct = siss.bytesDownloaded() / siss.totalBytesToDownload().toFloat()
                progressData.value = pct
            }
            SplitInstallSessionStatus.INSTALLED -> {
                progressData.setValue(1f)
                sizeBytes = siss.totalBytesToDownload()
                // The callback runs before finishedData is set, so it has handled the module
                // before the dialog starts its dismissal delay.
                holder.completionCallback?.invoke(moduleName ?: "")
                finishedData.value = true
            }
            // Cancellation is treated like failure, which marks the session failed so the dialog
            // skips the success text.
            SplitInstallSessionStatus.FAILED, SplitInstallSessionStatus.CANCELED -> {
                failed = true
                statusData.value = ErrorTextResolver.getErrorMessage(SplitInstallException(siss.errorCode()))
                finishedData.value = true
            }
        }
    }

    fun startInstall(modName: String, modTitle: String?) {
        moduleName = modName
        titleData.setValue(modTitle)
        val installRequestBuilder = SplitInstallRequest.newBuilder()
        installRequestBuilder.addModule(modName)
        val installTask = installManager.startInstall(installRequestBuilder.build())
        installTask.run {
            addOnSuccessListener { sessionId = it }
            // If the request cannot start, only the status text is set; finishedData and failed
            // stay unchanged.
            addOnFailureListener { statusData.setValue(ErrorTextResolver.getErrorMessage((it))) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the shared manager from calling back into a cleared view model.
        installManager.unregisterListener(this)
    }
}
