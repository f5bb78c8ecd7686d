package app.util

import java.io.File

/**
 * Helper object that takes care of sidecar / temporary files generated while using
 * SQLite with WAL
 */
object DbFileCleaner {

    /**
     * Deletes the sidecar (-shm and -wal) files of a database file.
     *
     * @param dbFile The database [File]
     */
    fun deleteSidecarFiles(dbFile: File) {
        File(dbFile.parentFile, "${dbFile.name}-shm").also { shmFile ->
            if (shmFile.exists()) {
                val deleted = shmFile.delete()
                ErrorLog.logMessage("${shmFile.absolutePath} deleted: $deleted")
            }
        }

        File(dbFile.parentFile, "${dbFile.name}-wal").also { walFile ->
            if (walFile.exists()) {
                val deleted = walFile.delete()
                ErrorLog.logMessage("${walFile.absolutePath} deleted: $deleted")
            }
        }
    }
}
