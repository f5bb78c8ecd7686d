/*
 * Runs downloads in a background service. Each start command carries a request, and each request
 * becomes a DownloadTask that a small thread pool executes; the task reports back through
 * dispatchProgress. Progress and completion are posted to the main thread, where bound listeners
 * are called and a notification under one fixed id is updated. Completion and failure are also
 * sent as broadcasts. The tasks map holds the active tasks keyed by request: startDownload fills
 * it, broadcastCompleted or broadcastFailed empties it, and cancellation and the duplicate-url
 * check read it. Clients bind to get a DownloadBinder for listeners and cancellation.
 */
package com.miberen.mapapp.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import res.CommonStrings
import res.DrawableRes
import app.util.DownloadNotification
import app.util.ErrorLog
import app.util.ErrorTextResolver
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@Suppress("SameParameterValue")
class ADownloadService : Service(), DownloadNotification.Callback {

    private val binder = DownloadBinder()

    /**
     * A concurrent map, because workers remove entries from their own threads while startDownload
     * and the cancel calls read it on other threads.
     */
    private val tasks = ConcurrentHashMap<DownloadRequest, DownloadTask>()

    /**
     * Created in onCreate, then shut down and cleared in onDestroy.
     */
    private var executor: ThreadPoolExecutor? = null

    /**
     * Listeners of bound clients. They are called only inside the main-thread posts of
     * postProgress and postFinished.
     */
    private val listeners = mutableListOf<DownloadListener>()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Called from worker threads. When finished is true the completion path is taken, otherwise a
     * progress update. Either way the work is posted to the main thread, so listeners never run on
     * the download thread.
     */
    private fun dispatchProgress(request: DownloadRequest, readOverall: Long, contentLength: Long, finished: Boolean = false) {
        ErrorLog.logWithTag("progressMade: $readOverall / $contentLength / $finished")
        if (finished) {
            postFinished(request, readOverall, contentLength)
        } else {
            postProgress(request, readOverall, contentLength)
        }
    }

    private fun postNotification(id: Int, notification: Notification) {
        val nm = NotificationManagerCompat.from(this)
        nm.notify(id, notification)
    }

    /**
     * Auto-cancel removes the notification when it is tapped. The request's pendingIntent, if
     * present, is what the tap opens.
     */
    private fun buildFailureNotification(request: DownloadRequest): Notification {
        val pContent = request.pendingIntent
        val builder = NotificationCompat.Builder(this, "ADownloadService")
            .setSmallIcon(DrawableRes.ic_download)
            .setContentTitle(getString(CommonStrings.download_failed))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (pContent != null) {
            builder.setContentIntent(pContent)
        }
        return builder.build()
    }

    private fun buildFinishedNotification(request: DownloadRequest): Notification {
        val pContent = request.pendingIntent
        val builder = NotificationCompat.Builder(this, "ADownloadService")
            .setSmallIcon(DrawableRes.ic_download)
            .setContentTitle(getString(CommonStrings.download_finished))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (pContent != null) {
            builder.setContentIntent(pContent)
        }
        return builder.build()
    }

    /**
     * Starts with numberOfThreads core threads and queues up to poolSize tasks. Extra threads, up
     * to poolSize in total, are created only once that queue is full; beyond that, DiscardPolicy
     * drops the task without an error. With createExecutor(1, 3, 5000L) and nothing finishing: one
     * task runs, three wait, two new threads take the fifth and sixth, and a seventh is dropped.
     * Idle extra threads end after keepAliveTimeInS seconds.
     */
    private fun createExecutor(numberOfThreads: Int, poolSize: Int, keepAliveTimeInS: Long): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            numberOfThreads,
            poolSize,
            keepAliveTimeInS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(poolSize),
            { Thread(it) },
            ThreadPoolExecutor.DiscardPolicy()
        )
    }

    /**
     * Notification channels exist only from API 26 (O). The channel id matches the one every
     * builder here uses, and its sound is turned off so repeated progress updates stay silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(CommonStrings.background_download)
            val descriptionText = getString(CommonStrings.background_download)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("ADownloadService", name, importance).apply {
                description = descriptionText
                setSound(null, null)
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * A determinate bar out of 100, so progress is a percentage. It is not auto-cancelled, so it
     * stays while the download runs.
     */
    private fun buildProgressNotification(request: DownloadRequest, progress: Int = 0): Notification {
        val builder = NotificationCompat.Builder(this, "ADownloadService")
            .setSmallIcon(DrawableRes.ic_download)
            .setContentTitle(getString(CommonStrings.downloading_data))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(null)
            .setProgress(100, progress, false)
            .setAutoCancel(false)
        return builder.build()
    }

    /**
     * Removes the task first, so the same url can be started again. Then it sends a global
     * broadcast with action ADOWNLOAD_FAILED carrying the destination, url and error text. Without
     * an explicit message the generic download_error string is used, which is what cancelled tasks
     * get.
     */
    private fun broadcastFailed(request: DownloadRequest, errMsg: String = getString(CommonStrings.download_error)) {
        tasks.remove(request)

        //show a failure notification if the request asks for notifications
        if (request.isFinished) {
            postNotification(123, buildFailureNotification(request))
        }

        //send the failed event as a broadcast
        Intent("ADOWNLOAD_FAILED").apply {
            putExtra("uriString", request.destUri.toString())
            putExtra("url", request.url)
            putExtra("errMsg", errMsg)
        }.also {
            applicationContext.sendBroadcast(it)
        }
    }

    /**
     * Unlike the failure event, completion goes through LocalBroadcastManager, so only receivers
     * registered with it in this process get ADOWNLOAD_COMPLETE. The intent also names this
     * service as its component.
     */
    private fun broadcastCompleted(request: DownloadRequest) {
        tasks.remove(request)

        //send the completed event on a local broadcast
        Intent(applicationContext, ADownloadService::class.java).apply {
            action = "ADOWNLOAD_COMPLETE"
            putExtra("uriString", request.destUri.toString())
            putExtra("url", request.url)
            putExtra("contentTypeId", request.contentTypeID)
        }.also {
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(it)
        }
    }

    /**
     * Only sets the task's flag. The worker checks it at each pass of its copy loop, then ends and
     * reports the request as failed.
     */
    private fun cancelTask(request: DownloadRequest) {
        //cancel the running task
        tasks[request]?.setCancelled(true)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    /**
     * Every client gets the same binder instance.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        // Guarded so that one executor exists per service instance.
        if (this.executor == null) {
            executor = createExecutor(1, 3, 5000L)
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts running workers and discards tasks still waiting in the queue.
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }

    /**
     * Accepts either a parcelled DownloadRequest under "request", or the four separate extras url,
     * dest_uri, title and contentTypeId. If any of those four is missing, nothing is started.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        intent.extras?.apply {
            if (containsKey("request")) {
                getParcelable<DownloadRequest>("request")?.also {
                    startDownload(it)
                }
            } else {
                val url = getString("url", null)
                val destUri = getParcelable<Uri>("dest_uri")
                val title = getString("title", null)
                val contentTypeId = getString("contentTypeId", null)

                if (url != null && destUri != null && title != null && contentTypeId != null) {
                    val r = DownloadRequest(url, destUri, title, contentTypeId)
                    startDownload(r)
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service to redeliver commands after
        // it is killed.
        return START_NOT_STICKY
    }

    /**
     * Duplicates are judged by url among the requests still in tasks, so a url can be downloaded
     * again once its earlier task has been removed on completion or failure.
     */
    private fun startDownload(request: DownloadRequest) {
        //no duplicate downloads of the same url
        if (tasks.keys.any { it.url == request.url }) return

        //post a progress notification if the request asks for notifications
        if (request.isFinished) {
            postNotification(123, buildProgressNotification(request))
        }
        // The task goes into the map before it is submitted, so a second start for the same url is
        // refused even while the first is still queued.
        DownloadTask(request, this).also {
            tasks[request] = it
            executor?.submit(it)
        }
    }

    /**
     * Flags every task in the map, whether running or queued. Each one is removed later, when its
     * worker reports.
     */
    override fun cancelAll() {
        tasks.values.forEach {
            it.setCancelled(true)
        }
    }

    private fun postFinished(request: DownloadRequest, readOverall: Long, contentLength: Long) {
        // Listeners hear first; then the finished notification replaces the progress one under id
        // 123.
        mainHandler.post {
            for (listener in listeners) {
                listener.onFinished(request, readOverall, contentLength)
            }
            if (request.isFinished) {
                postNotification(123, buildFinishedNotification(request))
            }
        }
    }

    private fun postProgress(request: DownloadRequest, readOverall: Long, contentLength: Long) {
        mainHandler.post {
            for (listener in listeners) {
                listener.onProgress(request, readOverall, contentLength)
            }
            if (request.isFinished) {
                // The percentage of contentLength. For example, 2,500 of 10,000 bytes gives (0.25
                // * 100).toInt() = 25.
                val progress = ((readOverall.toDouble() / contentLength) * 100).toInt()
                postNotification(123, buildProgressNotification(request, progress))
            }
        }
    }

    /**
     * For a local bind these run on the client's calling thread. The listener list they change is
     * read on the main thread.
     */
    inner class DownloadBinder : Binder() {
        fun addListener(listener: DownloadListener) {
            listeners.add(listener)
        }

        fun removeListener(listener: DownloadListener) {
            listeners.remove(listener)
        }

        fun cancelDownload(request: DownloadRequest) {
            cancelTask(request)
        }
    }

    companion object

    /**
     * Both callbacks arrive on the main thread. contentLength is -1 when no length could be
     * obtained.
     */
    interface DownloadListener {
        fun onProgress(request: DownloadRequest, readOverall: Long, contentLength: Long)
        fun onFinished(request: DownloadRequest, readOverall: Long, contentLength: Long)
    }

    /**
     * Downloads a single request into a temporary file and moves it to its destination.
     */
    class DownloadTask(private val request: DownloadRequest, private val callback: ADownloadService) : Runnable {
        private var running = false
        /**
         * Written by setCancelled from another thread. The worker reads it at each loop pass,
         * after the copy, and in run to choose how to report.
         */
        private var cancelled = false
        /**
         * Kept so that run can delete the destination when download throws.
         */
        private var destFile: File? = null

        /* total bytes to read */
        private var totalBytes = request.downloadId

        /* throttling report time */
        private var lastReportTime = 0L

        private fun download(request: DownloadRequest) {
            val surl = request.url
            val url = app.util.HostRedirect.url(surl)
            // openConnection does not connect. The request is made by the responseCode read in
            // fetchContentLength, or by inputStream.
            val httpConnection = url.openConnection() as HttpURLConnection
            // Connecting waits up to 5 s and each read up to 10 s. A timeout reaches run as
            // SocketTimeoutException.
            httpConnection.connectTimeout = 5000
            httpConnection.readTimeout = 10000

            // totalBytes starts as request.downloadId. Only -1 causes a lookup; any other value is
            // reported as the length as it is.
            if (totalBytes == -1L) {
                totalBytes = fetchContentLength(httpConnection)
            }

            // toFile accepts only file: uris and throws otherwise, which run reports as a failure.
            val dest = request.destUri.toFile()
            this.destFile = dest

            // Bytes go to a ".dwn" file beside the destination, for example map.zip.dwn for
            // map.zip, so the destination appears only after the rename.
            val tmp = File(dest.parentFile, "${dest.name}.dwn")

            var readOverall = 0L
            try {
                FileOutputStream(tmp).use { fos ->
                    httpConnection.inputStream.use { inputStreamReader ->
                        // copy the response body into the temporary file
                        val tmpBuff = ByteArray(8192)
                        var read = inputStreamReader.read(tmpBuff)
                        // Stops at end of stream (read returns -1) or at the first check after
                        // cancellation.
                        while (!cancelled && read >= 0) {
                            fos.write(tmpBuff, 0, read)
                            readOverall += read
                            read = inputStreamReader.read(tmpBuff)
                            // Reported after the next read, with the total written so far.
                            publishProgress(readOverall)
                        }
                    }
                }
                // Only an uncancelled copy is renamed and dispatched as finished. This dispatch
                // goes out before run broadcasts completion.
                if (!cancelled) {
                    tmp.renameTo(dest)
                    callback.dispatchProgress(request, readOverall, totalBytes, true)
                }
            } catch (re: Exception) {
                ErrorLog.logExceptionWithTag(re)
                // After cancellation the error is only logged. Otherwise it propagates to run,
                // which reports it.
                if (!cancelled) throw re
            } finally {
                // A cancelled download removes both the partial temp file and any destination
                // file.
                if (cancelled) {
                    if (dest.exists()) {
                        dest.delete()
                    }
                    if (tmp.exists()) {
                        tmp.delete()
                    }
                }
            }
        }

        /**
         * Reading responseCode sends the request. Any status other than 200, or any error, gives
         * -1. HttpURLConnection also gives -1 when no length was sent or the length exceeds Int
         * range.
         */
        private fun fetchContentLength(httpConnection: HttpURLConnection): Long {
            try {
                if (httpConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    return httpConnection.contentLength.toLong()
                }
            } catch (he: Exception) {
                ErrorLog.logExceptionWithTag(he)
            }
            return -1
        }

        /**
         * Limits dispatches to one per 500 ms. Because lastReportTime starts at 0, the first call
         * always reports. After a report at time t, a call at t+300 is skipped and a call at t+600
         * reports.
         */
        fun publishProgress(readOverall: Long) {
            ErrorLog.logWithTag("progressMade: $readOverall")
            val now = System.currentTimeMillis()
            if (now - lastReportTime >= 500) {
                callback.dispatchProgress(request, readOverall, totalBytes)
                lastReportTime = now
            }
        }

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }

        override fun run() {
            try {
                running = true
                download(request)
                // A cancelled task reaches here without an exception and is reported with the
                // default failure text.
                if (!cancelled) {
                    callback.broadcastCompleted(request)
                } else {
                    callback.broadcastFailed(request)
                }
            } catch (e: java.net.SocketTimeoutException) {
                ErrorLog.logExceptionWithTag(e)
                if (!cancelled) {
                    callback.broadcastFailed(request, ErrorTextResolver.resolve(e))
                }
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                // Deletes destFile if it was created. Nothing is broadcast when the task was
                // cancelled.
                if (destFile?.exists() == true)
                    destFile?.delete()
                if (!cancelled) {
                    callback.broadcastFailed(request, ErrorTextResolver.resolve(e))
                }
            } finally {
                running = false
            }
        }
    }
}
