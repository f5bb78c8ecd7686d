/*
 * Searches a folder tree for files or folders whose names end with the given expression. Entries
 * are filtered first by type and then by name, and collected in a list that only feeds the count.
 * The task finishes with a message giving the number found.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.FileCollector
import app.util.FileUtils
import java.io.File

/**
 * Long running task to find matching resources / files / folder based on mode of operation and match expression.
 */
class FindMatchingTask(
    activity: Activity,
    private val startDir: File,
    private val type: FindMatchingTask.EntryType,
    private val match: FindMatchingTask.NameMatchMode,
    private val matchExpr: String
) : LongRunningTask(activity) {

    /**
     * ENDSWITH is the only mode.
     */
    enum class NameMatchMode {
        ENDSWITH
    }

    enum class EntryType {
        FILE,
        FOLDER
    }

    override fun getDescription(ctx: Context): String {
        return "Searching for matching files..."
    }

    override fun run() {
        state = TaskState.Running

        taskService.reportProgress(this, -1L, "Started searching for $matchExpr")

        val matches = ArrayList<File>()

        FileUtils.walkFiles(startDir,
            object : FileCollector<File> {

                private var stopped = false

                override fun visit(aFile: File) {
                    // FILE keeps only regular files and FOLDER keeps only directories; any other
                    // entry is dropped.
                    if (type == EntryType.FILE && !aFile.isFile) return
                    if (type == EntryType.FOLDER && !aFile.isDirectory) return

                    if (aFile.name.endsWith(matchExpr)) matches.add(aFile)
                }

                // The walk's stop check reads the local stopped flag, not the task's cancel flag.
                override fun isCancelled() = stopped
            }
        )

        // For example, three matches give "Found 3 files in ...", and zero matches give the
        // no-match text.
        val msg = if (matches.size > 0) {
            "Found ${matches.size} files in ${startDir.absolutePath}"

        } else "No matching files found in dir ${startDir.absolutePath}"


        // Here the state is set to Finished before the finish report, the reverse of the order in
        // the other tasks.
        state = TaskState.Finished
        taskService.finishTask(this, msg, true)
    }

}
