package com.miberen.mapapp.backup

import java.io.File

/**
 * A single file to include in a backup.
 *
 * @param file Source file on device.
 * @param type Kind of the file.
 */
class BackupFile(val file: File, val type: BackupFileType) {
    enum class BackupFileType {
        DB_FILE,
        WP_PHOTO_FILE,
    }
}
