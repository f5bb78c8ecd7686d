/*
 * Describes a kind of tile store: its display name, the file extensions it handles, and a factory
 * that opens a file as a TileProvider or returns null.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File

interface StoreProvider {

    val displayName: String

    val fileExtensions: Array<String>

    fun createStore(context: Context, file: File, projection: ProjectionRegistry): TileProvider?

    class StoreProviderConfig(val isEnabled: Boolean = true, val errorMessage: String? = null)
}
