/*
 * Imitates a long task by sleeping and reporting progress in fixed steps until the total is
 * reached or the task is cancelled. Its notification intent opens CachedMapsListActivity.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.util.DeviceUtils
import com.miberen.mapapp.CachedMapsListActivity

/**
 * Just a sample.
 */
class FakeTask(
    startingActivity: Activity,
    private val total: Int = 50 * 1000,
    private val step: Int = 1000,
    private val sleepMs: Int = 1000
) :
    LongRunningTask(startingActivity, "com.miberen.mapapp.lrt.FakeTask") {

    init {
        // A one-shot intent with request code 0 that lets the task's notification open the cached
        // maps list.
        contentIntent = PendingIntent.getActivity(
            startingActivity.applicationContext,
            0,
            Intent(
                startingActivity.applicationContext,
                CachedMapsListActivity::class.java
            ),
            DeviceUtils.withTranslucentNavFlag(PendingIntent.FLAG_ONE_SHOT)
        )
    }

    override fun getDescription(ctx: Context) = "A Fake..."

    override fun run() {
        state = TaskState.Running

        taskService.reportStart(this, total.toLong())
        var i = 0
        // With the defaults this is 50 steps of one second each.
        while (i < total && !cancelled) {
            SystemClock.sleep(sleepMs.toLong())
            val statusMsg = "Fake $i von $total ..."
            taskService.reportProgress(this, i.toLong(), statusMsg)
            i += step
        }
        // Success needs an exact hit. Total 2500 with step 1000 leaves i at 3000 and counts as not
        // successful, and so does a cancel.
        val success = i == total
        val resId = if (success) android.R.string.ok else android.R.string.cancel
        taskService.finishTaskWithResId(this, resId, success)
        // Finished is set even after a cancel.
        state = TaskState.Finished
    }

    companion object
}
