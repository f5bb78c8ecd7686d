package com.miberen.mapapp.jpc

import android.os.Bundle
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import theme.AppTheme

/**
 * Lists the map layers with the size of their cached tile data on disk ([LayerCacheViewModel]).
 */
class ManageCachedDataActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this)[LayerCacheViewModel::class.java]
        setContent {
            AppTheme {
                CachedDataScreen(model)
            }
        }
    }
}

@Composable
private fun CachedDataScreen(model: LayerCacheViewModel) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        model.statusText.value?.let { Text(it) }
        LazyColumn {
            items(model.layers) { item ->
                val size = if (item.pending) "…" else
                    "${Formatter.formatFileSize(context, item.diskBytes)} (${item.fileCount})"
                Text(item.layerInfo.label + ": " + size, modifier = Modifier.padding(vertical = 6.dp))
            }
        }
    }
}
