/*
 * Keeps a scheduled job running for a fixed delay off the main thread and then reports it
 * finished, without asking for a reschedule.
 */
package com.miberen.mapapp

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Job service that sleeps five seconds in a coroutine and then finishes the job.
 */
class CacheMapService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                SystemClock.sleep(5000)
            }

            jobFinished(params, false)
        }
        // Returning true tells the scheduler the work continues asynchronously. The job stays
        // active until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
