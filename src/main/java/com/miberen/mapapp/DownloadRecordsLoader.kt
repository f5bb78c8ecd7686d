/*
 * Fetches all bulk download records from the list activity's store on the IO dispatcher.
 */
package com.miberen.mapapp

import app.bulkdownload.BulkDownloadStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun CachedMapsListActivity.loadDownloadRecords(): List<BulkDownloadStore.BulkDownloadInfo>? =
    withContext(Dispatchers.IO) { bulkMan.getDownloadInfos() }
