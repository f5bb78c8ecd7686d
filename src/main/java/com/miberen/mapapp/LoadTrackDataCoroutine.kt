/*
 * A suspend function object that yields a track's bounding box and fast-draw data for one segment,
 * or a pair of nulls when loading is off. Stored fast-draw data is read first and built once if it
 * is absent, and when it is found its bbox replaces the track's own.
 */
package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.TrackRepository
import geo.BoundingBox
import geo.FastDrawData
import geo.Track
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the bounding box of a track and its fast-draw data.
 */
class LoadTrackDataCoroutine(
    private val loadTrack: Boolean,
    private val track: Track,
    private val trackId: Long,
    private val context: Context,
    private val segmentIndex: Int
) : suspend (CoroutineScope) -> Pair<BoundingBox?, FastDrawData?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<BoundingBox?, FastDrawData?> {
        if (!loadTrack) {
            return Pair(null, null)
        }

        // The track's own bbox is kept when the id is -1 or no fast-draw data can be had.
        var bbox: BoundingBox? = track.getBbox()
        var fastDrawData: FastDrawData? = null

        //see if we have fast-draw data for this track, if not build it
        if (trackId != -1L) {
            val trackRepository = TrackRepository.getInstance(context)
            fastDrawData = trackRepository.getFastDrawData(trackId, segmentIndex)
            if (fastDrawData == null) {
                // The data is read again only when the build reports success; otherwise it stays
                // null.
                if (trackRepository.buildFastDraw(trackId)) {
                    fastDrawData = trackRepository.getFastDrawData(trackId, segmentIndex)
                }
            }

            if (fastDrawData != null) {
                bbox = fastDrawData.bbox
            }
        }
        return Pair(bbox, fastDrawData)
    }
}
