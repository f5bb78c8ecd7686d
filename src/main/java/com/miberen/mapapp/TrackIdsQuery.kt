/*
 * Suspend function object that deletes the given track ids through the fragment's trackMan,
 * returning its Boolean.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

class TrackIdsQuery(private val fragment: TrackListFragment, private val trackIds: LongArray) :
    suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean = fragment.trackMan.deleteTracks(trackIds)
}
