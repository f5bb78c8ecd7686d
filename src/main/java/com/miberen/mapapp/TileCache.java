package com.miberen.mapapp;

/**
 * Interface for a tile cache.
 */
public interface TileCache {

    /**
     * Put a tile into the cache.
     *
     * @param tileKey The tile key.
     * @param tileResult The tile result.
     */
    void put(String tileKey, TileResult tileResult);

    /**
     * Clear the cache from all entries.
     */
    void clear();
}
