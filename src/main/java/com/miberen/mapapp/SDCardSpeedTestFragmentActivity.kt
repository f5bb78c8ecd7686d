/*
 * Times writing and then reading back a temporary file under a folder given as a uri extra, and
 * shows both rates or the error text. onCreate starts a main-thread coroutine that runs measure on
 * the IO dispatcher. The job sits in a volatile field so that measure, running on an IO thread,
 * can check it for cancellation, and onDestroy cancels it.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.util.ErrorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Measures how fast the storage below the folder passed as `pUri` (a file uri) writes and reads
 * a test file, as the system check offers it for the cache root.
 */
class SDCardSpeedTestFragmentActivity : BaseLayoutActivity(R.layout.sd_speed_test) {

    private lateinit var tvResult: TextView
    private lateinit var progress: ProgressBar

    @Volatile
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.storage_speed_test)
        tvResult = findViewById(R.id.tv_speed_test)
        progress = findViewById(R.id.progress_speed_test)

        // A missing extra or a uri without a path falls back to the app's private files directory.
        val dir = intent.getParcelableExtra<Uri>("pUri")?.path?.let { File(it) } ?: filesDir
        tvResult.text = getString(R.string.storage_speed_running, dir.absolutePath)

        job = CoroutineScope(Dispatchers.Main).launch {
            val text = try {
                val speeds = withContext(Dispatchers.IO) { measure(dir) }
                getString(R.string.storage_speed_result, speeds[0], speeds[1])
            } catch (e: IOException) {
                ErrorLog.logException(e)
                getString(R.string.storage_speed_failed, e.message ?: e.toString())
            }
            // Views are left alone once the activity is finishing, since the result can arrive
            // late.
            if (!isFinishing) {
                progress.visibility = View.GONE
                tvResult.text = text
            }
        }
    }

    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

    /**
     * Writes and reads back a test file in [dir].
     *
     * @return the write and the read speed in MB/s.
     */
    @Throws(IOException::class)
    private fun measure(dir: File): DoubleArray {
        val file = File.createTempFile("speedtest", ".tmp", dir)
        val block = ByteArray(BLOCK_SIZE) { it.toByte() }
        try {
            val writeStart = System.nanoTime()
            file.outputStream().use { out ->
                repeat(BLOCK_COUNT) {
                    // Cancelling the job in onDestroy makes this throw a CancellationException,
                    // which is not an IOException, so the coroutine ends without a result text;
                    // the finally block still deletes the file.
                    job?.ensureActive()
                    out.write(block)
                }
                // Forces the written data onto the device, so the write time includes the flush
                // and not just copying into buffers.
                out.fd.sync()
            }
            val writeNanos = System.nanoTime() - writeStart

            val readStart = System.nanoTime()
            file.inputStream().use { input ->
                while (input.read(block) != -1) {
                    // just read
                    job?.ensureActive()
                }
            }
            val readNanos = System.nanoTime() - readStart
            return doubleArrayOf(megabytesPerSecond(writeNanos), megabytesPerSecond(readNanos))
        } finally {
            file.delete()
        }
    }

    private fun megabytesPerSecond(nanos: Long): Double {
        // 65,536 bytes times 128 blocks over 1,048,576 gives 8.0 MB, so 2 seconds yield 4.0 MB/s;
        // at least 1 ns keeps the division finite.
        val megabytes = BLOCK_SIZE.toDouble() * BLOCK_COUNT / (1024 * 1024)
        return megabytes / (nanos.coerceAtLeast(1) / 1e9)
    }

    companion object {
        private const val BLOCK_SIZE = 64 * 1024
        private const val BLOCK_COUNT = 128
    }
}
