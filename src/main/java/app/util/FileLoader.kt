package app.util

import android.content.Context
import android.net.Uri
import app.AppRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileLoader {

    internal suspend fun loadUri(context: Context, callback: FileLoadCallback, uri: Uri, readOnly: Boolean) {
        var hasLoadError: Exception? = null

        val content = withContext(Dispatchers.IO) {
            loadUriInto(uri, context, readOnly) { hasLoadError = it }
        }

        callback.onLoaded(content, hasLoadError?.let { it.message ?: context.getString(AppRes.CommonStrings.generic_error) })
    }
}
