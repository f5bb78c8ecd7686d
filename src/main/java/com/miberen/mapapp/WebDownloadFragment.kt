/*
 * Hosts a WebView that opens the start URL from the fragment arguments and turns clicks on links
 * matching the configured file extension into a download offer instead of navigation. A matching
 * click stores the URL, fetches its content length off the main thread and shows a ConfirmDialog.
 * The dialog's positive button comes back through onPositiveButtonClicked, which on API 28 and
 * below may first ask for storage permission and resume in onRequestPermissionsResult.
 * startDownload then enqueues a DownloadRequest built from the stored URL, target directory and
 * file name, and shows either a progress dialog or an error dialog.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.UnitFormatter
import com.miberen.mapapp.download.DownloadLauncher
import com.miberen.mapapp.download.DownloadProgressDialog
import com.miberen.mapapp.download.DownloadRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import res.CommonStrings

/**
 * Shows a web page and supports download requests.
 */
class WebDownloadFragment : Fragment(), ConfirmDialog.ConfigDialogListener {

    /**
     * Assigned in onCreateView, so onOptionsItemSelected and the WebViewClient callbacks rely on
     * the view having been created first.
     */
    private lateinit var webView: WebView

    /* url passed to this fragment. */
    private var startUrl: String? = null

    /* the url of the to download file. */
    private var downloadUrl: String? = null

    /* where to store the downloaded file. */
    private var downloadDir: File? = null

    /**
     * Fixed name for the saved file; when null, getDownloadUri derives one from downloadUrl and
     * the DownloadRequest gets an empty string instead.
     */
    private var fileName: String? = null

    /**
     * While null, shouldOverrideUrlLoading never intercepts a link, so no download can be offered.
     */
    private var fileExtension: String? = null

    private var mimeType: String? = null

    /* the content type id. */
    private var contentTypeId = ""

    /**
     * showGoBack decides whether a back menu item exists at all; canGoBack mirrors the WebView
     * history after each finished page and only enables or disables that item.
     */
    private var showGoBack = false
    private var canGoBack = false

    /**
     * Each argument is copied only when its key is present, so missing keys keep the field
     * defaults; a present dl.dir key must hold a non-null string or the !! throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val argsB = this.arguments
        if (argsB != null) {
            if (argsB.containsKey("url")) {
                startUrl = argsB.getString("url")
            }
            if (argsB.containsKey("dl.dir")) {
                downloadDir = File(argsB.getString("dl.dir")!!)
            }
            if (argsB.containsKey("contentTypeId")) {
                contentTypeId = argsB.getString("contentTypeId", "")
            }
            if (argsB.containsKey("dl.name")) {
                fileName = argsB.getString("dl.name")
            }
            if (argsB.containsKey("dl.fext")) {
                fileExtension = argsB.getString("dl.fext")
            }
            if (argsB.containsKey("show.go_back")) {
                showGoBack = argsB.getBoolean("show.go_back")
            }
            if (argsB.containsKey("mime_type")) {
                mimeType = argsB.getString("mime_type")
            }
        }
        // Without this call the fragment contributes no options menu, so onCreateOptionsMenu and
        // onPrepareOptionsMenu are not called for it.
        if (showGoBack) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            // Item id 1 is the id that onOptionsItemSelected and onPrepareOptionsMenu look for.
            menu.add(0, 1, 0, ResourceIdBlockE.goBack).apply {
                setIcon(DrawableIds.icBack)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val res = inflater.inflate(ResourceIdBlockA.fragmentWebView, container, false)
        webView = res.findViewById(ResourceIds.webView)
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showGoBack) {
                    // Re-reading the history after each load and invalidating the menu makes
                    // onPrepareOptionsMenu run again with the new canGoBack value.
                    canGoBack = webView.canGoBack()
                    activity?.invalidateOptionsMenu()
                }
            }

            // Returning true cancels the WebView navigation, so a matching link opens the download
            // prompt instead of loading; every other URL returns false and loads normally.
            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                fileExtension?.let { fext ->
                    if (urlString.endsWith(fext)) {
                        promptDownload(urlString)
                        return true
                    }
                }
                return false
            }
        }
        // Without a url argument the WebView stays blank.
        startUrl?.let {
            webView.loadUrl(it)
        }
        return res
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            webView.goBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            // Safe call because findItem returns null when the menu has no item with id 1.
            menu.findItem(1)?.isEnabled = canGoBack
        }
    }

    /**
     * Checks the download URL an asks the user if the file should be downloaded.
     */
    private fun promptDownload(dlUrl: String) {
        // Stored before the async work because startDownload and getDownloadUri read it later,
        // after the user answers the dialog.
        downloadUrl = dlUrl
        // - determine the size of the to download file (to be shown in download prompt, if available)
        CoroutineScope(Dispatchers.Main).launch {
            // contentLength is -1 when the server sends no length, and any exception also yields
            // -1; in both cases the size is left out of the prompt.
            val fileSize = withContext(Dispatchers.IO) { // connect in a worker thread
                try {
                    val download = app.util.HostRedirect.url(dlUrl)
                    val ucon = download.openConnection()
                    try {
                        ucon.connect()
                        ucon.contentLength.toLong()
                    } finally {
                        (ucon as? HttpURLConnection)?.disconnect()
                    }
                } catch (e: Exception) {
                    ErrorLog.logException(e) // error can be ignored, since we try to get the size for the download prompt only.
                    -1L
                }
            }

            // If the fragment was detached while the size was being fetched, context is null and
            // no dialog appears.
            context?.let { ctx ->
                val cd = ConfirmDialog()
                val args = Bundle().apply {
                    val sb = StringBuilder(getString(CommonStrings.download))
                    sb.append(" '")
                    // The message reads like Download 'name' (size) ?, where name is the URL text
                    // after the index that lastIndexOf returns for "/".
                    sb.append(dlUrl.substring(dlUrl.lastIndexOf("/") + 1))
                    sb.append("'")

                    if (fileSize != -1L) {
                        sb.append(" (")
                        sb.append(UnitFormatter.formatByteCount(ctx, fileSize))
                        sb.append(")")
                    }

                    sb.append(" ?")
                    putString("msg", sb.toString())
                    putString("bt.pos.txt", getString(CommonStrings.download))
                }
                cd.arguments = args
                // Request code 123 with this fragment as target lets the dialog route its button
                // results to the listener methods below.
                cd.setTargetFragment(this@WebDownloadFragment, 123)
                DialogHelper.showDialog(this@WebDownloadFragment, cd)
            }
        }
    }

    /**
     * The directory falls back to AppUtils.getRootStorageDir; the name falls back from fileName to
     * the URL text after the index lastIndexOf gives for "/", or the whole URL when that index is -1,
     * and the !! throws only if downloadUrl is also null.
     */
    private fun getDownloadUri(ctx: Context): Uri {
        val destDir = downloadDir ?: AppUtils.getRootStorageDir(ctx)
        val dlFN = fileName ?: (downloadUrl?.let { url ->
            val ndx = url.lastIndexOf("/")
            if (ndx != -1) {
                url.substring(ndx + 1)
            } else {
                downloadUrl
            }
        } ?: downloadUrl)

        return Uri.fromFile(File(destDir, dlFN!!))
    }

    private fun startDownload() {
        // Does nothing when no URL was prompted or the fragment is detached.
        downloadUrl?.let { dlUrl ->
            context?.let { ctx ->
                val dlRequest = DownloadRequest(dlUrl, getDownloadUri(ctx), fileName ?: "", contentTypeId).apply {
                    // The request's own confirmation and notification are turned off, since the
                    // user was already asked and a progress dialog is shown here.
                    showConfirmDialog(false)
                    overwrite(false)
                    showNotification(false)
                }

                val result = DownloadLauncher.getInstance(ctx).enqueueDownload(ctx, dlRequest)
                if (result.success) {
                    // show a download dialog and make sure to finish this activity when the download has finished
                    val dlDlg = DownloadProgressDialog().apply {
                        arguments = Bundle().apply {
                            putParcelable("arequest", dlRequest)
                            putBoolean("finish_act_on_dl_finish", true)
                        }
                    }
                    DialogHelper.showDialog(this, dlDlg)
                } else {
                    // The failure dialog hides its negative button, leaving a single button to
                    // dismiss it.
                    val cd = ConfirmDialog().apply {
                        arguments = Bundle().apply {
                            putString("title", this@WebDownloadFragment.getString(ResourceIdBlockE.downloadFailed))
                            putString("msg", result.message ?: "")
                            putBoolean("bt.neg.visible", false)
                        }
                    }
                    DialogHelper.showDialog(this, cd)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result array means the request was interrupted; only a grant for code 345, the
        // code used in onPositiveButtonClicked, starts the download, and a denial does nothing.
        if (grantResults.isEmpty()) {
            return
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 345) {
                startDownload()
            }
        }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        // Storage permission is only checked up to API 28 (P); newer versions go straight to
        // startDownload.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The download then resumes in onRequestPermissionsResult once the user answers.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 345)
                return
            }
        }
        startDownload()
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        // n/a
    }

    override fun onDialogCancelled(actionCode: Int) {
        // n/a
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        // n/a
    }

    companion object
}
