package com.miberen.mapapp.wizard

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.FileUtils
import app.util.MapImporter
import com.miberen.mapapp.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Adds a map file on Android 10 and later: lets the user pick the file with the system picker,
 * copies it into the app's map folder and opens the screen that adds it as a layer.
 * Extra "pickMap": the code of the [MapImporter.MapFormat] asked for.
 */
class AddMapAssistantActivity : AppCompatActivity() {

    private lateinit var statusView: TextView
    private var format = MapImporter.MapFormat.UNKNOWN

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) finish() else importMap(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        format = MapImporter.MapFormat.fromCode(intent.getIntExtra("pickMap", -1))
        title = format.getLabel(this)

        statusView = TextView(this).apply {
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
        }
        setContentView(statusView)

        if (savedInstanceState == null) {
            picker.launch(arrayOf("*/*"))
        }
    }

    private fun importMap(uri: Uri) {
        statusView.text = getString(android.R.string.copy)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val dir = AppUtils.getMapFilesDir(this@AddMapAssistantActivity) ?: filesDir
                    dir.mkdirs()
                    val name = FileUtils.getDisplayName(this@AddMapAssistantActivity, uri)
                        ?.let { FileUtils.sanitizeFileName(it) }
                        ?: "map_${System.currentTimeMillis()}"
                    val target = File(dir, name)
                    val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("Cannot read $uri")
                    FileUtils.writeStreamToFile(input, target)
                    Result.success(target)
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                    Result.failure(e)
                }
            }
            result.onSuccess { file ->
                val useFormat = if (format != MapImporter.MapFormat.UNKNOWN) format
                    else MapImporter.detectMapFormat(this@AddMapAssistantActivity, Uri.fromFile(file))
                MapImporter.openImportActivity(this@AddMapAssistantActivity, file, useFormat)
            }.onFailure { e ->
                Toast.makeText(this@AddMapAssistantActivity, ErrorTextResolver.getErrorText(e, this@AddMapAssistantActivity), Toast.LENGTH_LONG).show()
            }
            finish()
        }
    }
}
