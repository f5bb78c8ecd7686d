package com.miberen.mapapp;

import android.content.Context;

import java.util.Collection;

/**
 * Provides and manages tile requests.
 */
public interface MapTileProvider {

    /**
     * Indicates clearance for queueing new tile requests.
     *
     * @return <code>true</code> if no new tile requests are possible, <i>"false"</i> otherwise.
     */
    default boolean isBusy() {
        return isEnabled();
    }

    /**
     * Tells this instance to create a new request for the given profile <code>TileDef</code>.
     *
     * @param ctx     The current context.
     * @param tileDef The profile for tile request.
     * @return The request.
     */
    default TileResult createRequest(Context ctx, TileRequest tileDef) {
        return getTile(ctx, tileDef);
    }

    /**
     * Tells this instance to cancel the tile request for the given data.
     */
    default void cancelRequests(long x, long y, int zoom) {
        onZoomChanged(x, y, zoom);
    }

    /**
     * Cancels all pending requests in the tile manager.
     */
    default void cancelPendingRequests() {
        stopPendingRequests(false);
    }

    /**
     * Get the pending tile requests.
     *
     * @return The pending requests.
     */
    default Collection getPendingRequests() {
        return getPendingTiles();
    }

    /**
     * Stops the pending tile requests.
     *
     * @param cancelRunningTasks Whether running tasks are cancelled as well.
     */
    default void stopPendingRequests(boolean cancelRunningTasks) {
        release();
    }

    /**
     * Get the number of pending tile requests.
     *
     * @return The tile requests pending. Might be <code>zero</code> when none are still in queue.
     */
    int getPendingRequestsCount();

    /**
     * Pauses or resumes tile requests.
     *
     * @param paused Whether the requests are paused.
     */
    default void setPaused(boolean paused) {
        setSuspended(paused);
    }

    default void reset() {
        clearMemoryCache();
    }

    void shutdown();

    /** Whether the provider is switched to its restricted (enabled) mode. */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** The view moved to the given tile and zoom: requests of other zoom levels are dropped. */
    void onZoomChanged(long x, long y, int zoom);

    void clearMemoryCache();

    /**
     * The tile from the memory cache, or null while it is being loaded (the load callback reports it).
     */
    TileResult getTile(Context ctx, TileRequest tile);

    /** Cancels the pending requests. */
    void release();

    Collection<TileRequest> getPendingTiles();

    void setSuspended(boolean suspended);

    /** Called before the tiles of one frame are requested. */
    default void beginFrame(long originX, long originY, int zoom) {
    }

    /** Called after the tiles of one frame were requested. */
    default void endFrame() {
    }

    abstract class RequestManagerDefaults {

        public static void stopPendingRequests(MapTileProvider mapTileProvider, boolean cancelRunningTasks, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: stopPendingRequests");
            } else {
                if ((mask & 1) != 0) {
                    cancelRunningTasks = false;
                }

                mapTileProvider.stopPendingRequests(cancelRunningTasks);
            }
        }
    }

}
