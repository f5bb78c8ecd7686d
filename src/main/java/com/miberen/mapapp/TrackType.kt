package com.miberen.mapapp

/**
 * What a map cache request follows: a bounding box, a track or a route. Passed between screens
 * by its ordinal (extra "cacheMapType").
 */
enum class TrackType {
    BBox,
    Track,
    Route
}
