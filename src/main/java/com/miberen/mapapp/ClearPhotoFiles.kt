/*
 * Passes this activity's photo directory from FileLoader to FileUtils.deleteRecursively.
 */
package com.miberen.mapapp

import app.util.FileLoader
import app.util.FileUtils

fun WaypointDetailsActivity.clearPhotoFiles() {
    FileUtils.deleteRecursively(FileLoader.getPhotoDir(this))
}
