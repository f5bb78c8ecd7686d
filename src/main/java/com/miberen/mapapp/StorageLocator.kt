/*
 * Builds the list of storage folders the app can write to, each as a Volume holding its free
 * space, a label chosen by removability and a selected mark. Below API level Q, it first looks for
 * a writable 'miberen' folder at the root of primary storage and at the root of each volume behind
 * the app's external files dirs. At every API level it then adds each writable app-specific
 * external files dir itself, marked primary. The combined list is sorted by free space, largest
 * first.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.util.FileUtils
import java.io.File
import java.util.Collections

object StorageLocator {

    class Volume(
        val file: File,
        val label: String,
        val freeBytes: Long,
        val removable: Boolean,
        val internal: Boolean
    ) {
        /**
         * Set to true only for entries taken directly from the app-specific external files dirs,
         * not for 'miberen' folders.
         */
        var primary = false

        var selected = false
    }

    private class VolumeSizeComparator : Comparator<Volume?> {

        /**
         * The arguments are swapped to give descending order, and a null volume counts as 0 bytes.
         * For 5 GB against 2 GB this returns 2.compareTo(5) = -1, so 5 GB sorts first.
         */
        private fun compareSizes(lhs: Volume?, rhs: Volume?): Int = (rhs?.freeBytes ?: 0L).compareTo(lhs?.freeBytes ?: 0L)

        override fun compare(lhs: Volume?, rhs: Volume?): Int = compareSizes(lhs, rhs)
    }

    private fun createEntry(context: Context, volumeDir: File, removable: Boolean, internal: Boolean, selPath: String?): Volume {
        val freeBytes = availableBytes(volumeDir)
        val label = context.getString(if (removable) R.string.ext else R.string.int_str)

        val res = Volume(volumeDir, label, freeBytes, removable, internal)

        // Paths are compared as exact strings, so a trailing slash or another spelling of the same
        // folder leaves the entry unselected.
        if (selPath != null && selPath == volumeDir.absolutePath) {
            res.selected = true
        }

        return res
    }

    private fun availableBytes(root: File): Long {
        // A StatFs failure is not caught here and propagates out of findVolumes.
        val stats = StatFs(root.absolutePath)
        return stats.availableBytes
    }

    fun findVolumes(ctx: Context, selPath: String?): ArrayList<Volume> {
        val pkg = ctx.packageName

        val volumes = ArrayList<Volume>()

        val externalMediaDirs = ContextCompat.getExternalFilesDirs(ctx, null)

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            // The following code finds the additional 'miberen' folder for the primary and secondary entry
            // of internal/external storage

            // 1. try to add the primary dir
            val primaryDir = Environment.getExternalStorageDirectory()
            // media might be missing completely...
            if (primaryDir.exists() && FileUtils.isWritable(primaryDir)) {
                val atlDir = File(primaryDir, "miberen")
                if (atlDir.exists() && FileUtils.isWritable(atlDir)) {
                    volumes.add(createEntry(ctx, atlDir, false, internal = true, selPath))
                }
            }

            // 2. find the secondary dir (if avail)
            for ((idx, mediumDir) in externalMediaDirs.withIndex()) {
                if (mediumDir?.exists() == true) {
                    // Cuts the path just before the package name. For
                    // /storage/sdcard1/Android/data/<pkg>/files this gives
                    // /storage/sdcard1/Android/data/, whose parent's parent, /storage/sdcard1, is
                    // the volume root where 'miberen' is looked for.
                    val idx2 = mediumDir.absolutePath.indexOf(pkg)
                    if (idx2 != -1) {
                        val volName = mediumDir.absolutePath.substring(0, idx2)
                        val volDir = File(volName)
                        if (volDir.exists()) {
                            val downDir = volDir.parentFile
                            val downDir2 = downDir?.parentFile
                            if (downDir2 != null && downDir2.exists() && FileUtils.isWritable(downDir2)) {
                                val atlDir = File(downDir2, "miberen")
                                if (atlDir.exists() && FileUtils.isWritable(atlDir)) {
                                    // Index 0 of getExternalFilesDirs is primary storage, so only
                                    // later entries are marked removable.
                                    volumes.add(createEntry(ctx, atlDir, idx != 0, false, selPath))
                                }
                            }
                        }
                    }
                }
            }
        }

        // find the external media dirs
        for ((idx, mediumDir) in externalMediaDirs.withIndex()) {
            if (mediumDir?.exists() == true) {
                if (FileUtils.isWritable(mediumDir)) {
                    val volume = createEntry(ctx, mediumDir, idx != 0, internal = false, selPath)
                    volume.primary = true
                    volumes.add(volume)
                }
            }

        }

        // sort by free space, largest first
        if (volumes.isNotEmpty()) {
            Collections.sort(volumes, VolumeSizeComparator())
        }

        return volumes
    }
}
