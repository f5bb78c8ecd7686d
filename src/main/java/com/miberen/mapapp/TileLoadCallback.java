package com.miberen.mapapp;

/**
 * Defines the callback for a processed tile request.
 */
public interface TileLoadCallback {
    /**
     * The possible status values.
     */
    public enum LoadResult {
        /** The tile was loaded successfully. */
        LoadSuccess,
        /** The tile could not be loaded. */
        LoadFail,
        /** The tile was retrieved successfully. */
        RetrieveSuccess,
        /** The tile could not be retrieved. */
        RetrieveFail
    }

    /**
     * Called with the result of a tile request.
     *
     * @param result The result status.
     * @param tileReq The tile request.
     */
    void onRetrieved(LoadResult result, TileRequest tileReq);
}
