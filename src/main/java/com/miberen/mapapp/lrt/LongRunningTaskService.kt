/*
 * Accepts a new long task only when none is running, runs it on a single background thread and
 * keeps the user informed through notifications and remote callbacks. Clients bind to get
 * TaskBinder. Its startTask marks the service as started, moves it to the foreground with an
 * ongoing notification and queues the task on the executor. The task then reports back through
 * reportStart, reportProgress and finishTask, which update the ongoing notification under
 * NOTIFY_ID and fan events out to each registered MapOverlay. On finish they post a separate
 * notification and leave the foreground. A stop action on the notification is broadcast to
 * StopTaskReceiver, which cancels through the binder.
 */
package com.miberen.mapapp.lrt

import app.util.DeviceUtils
import app.util.ErrorLog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.ResourceIdBlockB
import com.miberen.mapapp.StringIds
import v.CommonStrings
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Used to execute long running tasks.
 */
class LongRunningTaskService : Service() {

    /**
     * One instance is handed to every client, so currentTask is a single slot shared by all of
     * them and replaced by each accepted startTask.
     */
    inner class TaskBinder : AxisStyle.Stub() {

        private var currentTask: LongRunningTask? = null
        private var lastError: Exception? = null

        /**
         * A task that exists but is no longer running is reported as null.
         */
        override fun getCurrentTask(): LongRunningTask? = if (currentTask?.isRunning == true) currentTask else null

        /**
         * Only the current task's id matches; on a match the task is cancelled and the ongoing
         * notification removed, otherwise false is returned and nothing changes.
         */
        override fun cancel(taskId: String): Boolean = when {
            currentTask?.taskId == taskId -> {
                currentTask?.cancel()
                stopForeground(true)
                true
            }
            else -> false
        }

        /**
         * Returns -2 while a task is still running and 1 otherwise. startService makes this a
         * started service, so it stays alive after clients unbind until stopIfIdle calls stopSelf.
         * An exception in the setup steps is kept in lastError rather than thrown.
         */
        override fun startTask(task: LongRunningTask): Int = when {
            currentTask?.isRunning == true -> -2
            else -> {
                startService(Intent(applicationContext, LongRunningTaskService::class.java))

                try {
                    task.delay = System.currentTimeMillis()
                    task.attachService(this@LongRunningTaskService)
                    currentTask = task
                    // currentTask and the Running state are set before the foreground notification
                    // and the broadcast, so listeners receiving onTaskUpdate already see the task
                    // as running through the binder.
                    task.state = LongRunningTask.TaskState.Running

                    val notification = buildNotification(task)
                    startForeground(NOTIFY_ID, notification)

                    broadcastTaskUpdate(task)
                    execService.execute(task)
                } catch (e: Exception) {
                    lastError = e
                }
                1
            }
        }

        /**
         * An unknown id, or any id when there is no current task, gives false.
         */
        override fun isTaskRunning(id: String): Boolean = when {
            id != currentTask?.taskId -> false
            currentTask?.isRunning == true -> true
            else -> false
        }

        override fun registerCallback(cb: MapOverlay) {
            callbacks.register(cb)
        }

        override fun unregisterCallback(cb: MapOverlay) {
            callbacks.unregister(cb)
        }

        /**
         * Idle means there is no task, or the task is in a state other than Running or
         * AwaitingTermination.
         */
        override fun isIdle(): Boolean {
            val c: LongRunningTask? = currentTask
            return if (c == null) true else when (c.state) {
                LongRunningTask.TaskState.AwaitingTermination -> false
                LongRunningTask.TaskState.Running -> false
                else -> true
            }
        }
    }

    /**
     * Incremented in onBind and decremented in onUnbind; stopIfIdle stops the service only when it
     * is zero.
     */
    private var bindCount: Int = 0

    /**
     * Shared by both notification updaters, so the ongoing notification is rebuilt at most once
     * per second.
     */
    private var lastNotifyTime: Long = 0L
    private lateinit var execService: ExecutorService

    private val binder = TaskBinder()

    /**
     * Keyed by taskId: reportStart fills indeterminate and totals, and reportProgress records the
     * last accepted progress.
     */
    private val indeterminate = HashMap<String, Boolean>()
    private val totals = HashMap<String, Long>()
    private val progresses = HashMap<String, Long>()
    private var notificationCounter = 0
    private var channelCreated = false
    private var stopReceiver: StopTaskReceiver? = null

    /**
     * Gate for reportProgress: a call within one second of the last accepted one is dropped
     * entirely, including its listener callbacks.
     */
    private var lastProgressTime = 0L

    /**
     * Every pass over this list is wrapped in synchronized, because RemoteCallbackList allows only
     * one beginBroadcast/finishBroadcast pass at a time.
     */
    private val callbacks = RemoteCallbackList<MapOverlay?>()


    override fun onCreate() {
        super.onCreate()
        // A single thread means queued tasks run one after another.
        execService = Executors.newSingleThreadExecutor()

        val filter = IntentFilter()
        filter.addAction(ACTION_STOP_TASK)

        // Handles the stop action that addStopAction attaches to each ongoing notification.
        stopReceiver = StopTaskReceiver()
        DeviceUtils.registerReceiverCompat(this, stopReceiver!!, filter, false)
    }

    override fun onDestroy() {
        stopReceiver?.let {
            unregisterReceiver(it)
        }
        // shutdown refuses new submissions but lets an already queued or running task finish.
        execService.shutdown()
        getNotificationManager().cancel(NOTIFY_ID)
        super.onDestroy()
    }

    private fun getNotificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder {
        bindCount++
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        return super.onUnbind(intent)
    }

    private fun stopIfIdle() {
        if (bindCount == 0) stopSelf()
    }

    fun finishTaskWithResId(task: LongRunningTask, @StringRes msgResId: Int, success: Boolean) {
        finishTask(task, getString(msgResId), success)
    }

    /**
     * Called when a task ends. It marks the task Finished, swaps the ongoing notification for a
     * dismissible one and tells each listener. It then leaves the foreground and stops the service
     * if no client is bound.
     */
    fun finishTask(task: LongRunningTask, msg: String, success: Boolean) {
        task.state = LongRunningTask.TaskState.Finished
        val nm = getNotificationManager()
        nm.cancel(NOTIFY_ID)

        val builder = NotificationCompat.Builder(this@LongRunningTaskService, CHANNEL_ID)
            .setSmallIcon(ResourceIdBlockB.icLauncher)

        with(builder) {
            setContentTitle(task.getDescription(applicationContext))
            setContentText(msg)
            task.contentIntent?.let { setContentIntent(it) } ?: run {
                val contentIntent = Intent(task.appContext, task.activityClass)
                val stackBuilder = TaskStackBuilder.create(this@LongRunningTaskService.applicationContext)
                stackBuilder.addParentStack(task.activityClass)
                stackBuilder.addNextIntent(contentIntent)
                setContentIntent(
                    stackBuilder.getPendingIntent(
                        0,
                        DeviceUtils.withTranslucentNavFlag(PendingIntent.FLAG_ONE_SHOT)
                    )
                )
            }
            setAutoCancel(true)
        }

        // A fresh id from getNextNotificationId keeps each finished notice separate from NOTIFY_ID
        // and from earlier ones.
        nm.notify(getNextNotificationId(), builder.build())

        synchronized(callbacks) {
            try {
                // finishBroadcast in finally ends the pass even if the loop throws; per-listener
                // exceptions are only logged, so one failing listener does not stop the rest.
                val len = callbacks.beginBroadcast()
                for (i in 0 until len) {
                    try {
                        (callbacks.getBroadcastItem(i) as MapOverlay).onTaskFinished(task.taskId, msg, success)
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        stopForeground(true)
        stopIfIdle()
    }

    /**
     * Example: with a total of 1000 from reportStart and progress 250, the notification reads "250
     * / 1000". If reportStart marked the task indeterminate, listeners get the stored total of -1,
     * and if it was never called they get 100. In both cases only a non-blank message updates the
     * notification.
     */
    fun reportProgress(task: LongRunningTask, progress: Long, prgMsg: CharSequence) {
        ErrorLog.logMessage("LongRunningTaskService#reportProgress: $progress $prgMsg")
        val now = System.currentTimeMillis()

        // lastProgressTime starts at 0, so the first call passes; calls at 0 ms, 400 ms and 1200
        // ms after it keep the first and the third.
        if (now - lastProgressTime >= 1000L) {
            val taskId = task.taskId
            val total = totals[taskId] ?: 100L

            if (totals.containsKey(taskId) && indeterminate[taskId] != true) {
                updateProgressNotification(task, progress, total)
            } else if (prgMsg.isNotBlank()) {
                updateIndeterminateNotification(task, prgMsg)
            }

            progresses[taskId] = progress

            synchronized(callbacks) {
                try {
                    val len = callbacks.beginBroadcast()
                    for (i in 0 until len) {
                        try {
                            (callbacks.getBroadcastItem(i) as MapOverlay).onTaskProgress(taskId, progress, total, prgMsg)
                        } catch (e: Exception) {
                            ErrorLog.logException(e)
                        }
                    }
                } finally {
                    callbacks.finishBroadcast()
                }
            }
            lastProgressTime = now
        }
    }

    /**
     * Skipped within one second of the last notification update; otherwise shows an indeterminate
     * bar (max 1) with the message as text.
     */
    private fun updateIndeterminateNotification(task: LongRunningTask, prgMsg: CharSequence) {
        val now = System.currentTimeMillis()
        if (lastNotifyTime + 1000L > now) {
            return
        }

        val builder = createBuilder()
        builder.setSmallIcon(ResourceIdBlockB.icLauncher)
        builder.setContentTitle(task.getDescription(applicationContext))
        builder.setContentText(prgMsg)
        builder.setOngoing(true)
        builder.setSound(null)

        // indeterminate progress
        builder.setProgress(1, 0, true)
        addStopAction(builder, task.taskId)
        attachContentIntent(task, builder)

        lastNotifyTime = now
    }

    /**
     * Uses the task's own PendingIntent if it has one, otherwise builds a back stack ending at
     * task.activityClass. Either way it then posts the builder under NOTIFY_ID, so this is the
     * step that actually shows each update.
     */
    private fun attachContentIntent(task: LongRunningTask, builder: NotificationCompat.Builder) {
        val contentIntent = Intent(this@LongRunningTaskService, task.activityClass)
        if (task.contentIntent != null) {
            builder.setContentIntent(task.contentIntent)
        } else {
            val taskBuilder = TaskStackBuilder.create(this@LongRunningTaskService.applicationContext)
            taskBuilder.addParentStack(task.activityClass)
            taskBuilder.addNextIntent(contentIntent)
            builder.setContentIntent(
                taskBuilder.getPendingIntent(
                    0,
                    DeviceUtils.withTranslucentNavFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )
            )
        }
        getNotificationManager().notify(NOTIFY_ID, builder.build())
    }

    private fun updateProgressNotification(task: LongRunningTask, progress: Long, total: Long) {
        val now = System.currentTimeMillis()
        if (lastNotifyTime + 1000L > now) {
            return
        }

        val builder = createBuilder()
        builder.setSmallIcon(ResourceIdBlockB.icLauncher)
        builder.setContentTitle(task.getDescription(applicationContext))
        builder.setContentText("$progress / $total")
        builder.setOngoing(true)
        builder.setProgress(total.toInt(), progress.toInt(), false)
        builder.setSound(null)

        addStopAction(builder, task.taskId)
        attachContentIntent(task, builder)

        lastNotifyTime = now
    }

    /**
     * A total of -1 marks the task indeterminate; any other value enables the numeric progress
     * bar.
     */
    fun reportStart(task: LongRunningTask, total: Long) {
        val taskId = task.taskId
        indeterminate[taskId] = total == -1L
        totals[taskId] = total
        reportProgress(task, 0, getString(CommonStrings.taskStarting))
    }

    /**
     * Starts at 1 and grows by one for each finished task in this service instance.
     */
    private fun getNextNotificationId(): Int = ++notificationCounter

    /**
     * Initial foreground notification: ongoing, bar at 0 of 100, with the stop action attached.
     */
    private fun buildNotification(task: LongRunningTask): Notification {
        val builder = createBuilder()
        with(builder) {
            setSmallIcon(DrawableRes.taskIcon)
            val desc = task.getDescription(applicationContext)
            setTicker(desc)
            setContentTitle(desc)
            setContentText(task.label)
            setOngoing(true)
            setProgress(100, 0, false)

            task.contentIntent?.let { setContentIntent(it) } ?: run {
                val contentIntent = Intent(task.appContext, task.activityClass)
                val stackBuilder = TaskStackBuilder.create(this@LongRunningTaskService.applicationContext)
                stackBuilder.addParentStack(task.activityClass)
                stackBuilder.addNextIntent(contentIntent)
                setContentIntent(
                    stackBuilder.getPendingIntent(
                        0,
                        DeviceUtils.withTranslucentNavFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                    )
                )
            }

            addStopAction(this, task.taskId)
        }
        return builder.build()
    }

    /**
     * Created once per service instance; low importance and no sound keep progress updates quiet.
     */
    private fun ensureChannel() {
        if (channelCreated) {
            return
        }

        val channelName = getString(StringIds.taskChannelName)
        val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW).apply {
            lightColor = Color.BLUE
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            setSound(null, null)
        }
        getNotificationManager().createNotificationChannel(channel)
        channelCreated = true
    }

    /**
     * Notification channels exist only from Android O, so the channel is created on demand there.
     */
    private fun createBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel()
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
    }

    private fun broadcastTaskUpdate(task: LongRunningTask) {
        synchronized(callbacks) {
            try {
                val len = callbacks.beginBroadcast()
                for (i in 0 until len) {
                    try {
                        (callbacks.getBroadcastItem(i) as MapOverlay).onTaskUpdate(task)
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }


    /**
     * The request code and the action stay fixed and only the extra varies, so the same
     * PendingIntent is reused; FLAG_UPDATE_CURRENT replaces its task id extra with the latest one.
     */
    private fun addStopAction(builder: NotificationCompat.Builder, taskId: String) {
        val stopIntent = Intent().apply { action = ACTION_STOP_TASK }.putExtra(P_TASK_ID, taskId)

        val pendingStopIntent = PendingIntent.getBroadcast(
            applicationContext,
            -1, stopIntent,
            DeviceUtils.withTranslucentNavFlag(PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        )

        builder.addAction(NotificationCompat.Action(DrawableRes.stopIcon, getString(StringIds.stopTask), pendingStopIntent))
    }

    private inner class StopTaskReceiver : BroadcastReceiver() {

        /**
         * binder.cancel compares ids, so a stop intent naming any task other than the current one
         * does nothing.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (binder != null && intent != null) {
                try {
                    when (intent.action) {
                        ACTION_STOP_TASK -> intent.getStringExtra(P_TASK_ID)?.let { binder.cancel(it) }
                    }
                } catch (e: RemoteException) {
                    ErrorLog.logException(e)
                }
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "lr_tasks"
        private const val ACTION_STOP_TASK = "stop_Task"
        private const val P_TASK_ID = "task_id"
        private const val NOTIFY_ID = 1234
    }
}
