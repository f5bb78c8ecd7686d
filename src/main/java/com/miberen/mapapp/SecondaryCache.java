package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * Interface for optional secondary caches to disk caches.
 */
public interface SecondaryCache {

    /**
     * Sets up the second cache.
     *
     * @param ctx the current context.
     * @param tileLayerConfig the layer configuration.
     */
    void setup(Context ctx, TileLayerConfig tileLayerConfig);

    /**
     * Checks for the presence of a tile at the given position.
     *
     * @param x The x position in tiles.
     * @param y The y position in tiles.
     * @param zoom The zoom level.
     * @param tileFile The file destination of the cache tile result.
     * @return <code>true</code> if the tile was found, <i>"false"</i> otherwise.
     */
    boolean hasTile(long x, long y, int zoom, File tileFile);
}
