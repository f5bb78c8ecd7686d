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
    boolean isBusy();

    /**
     * Tells this instance to create a new request for the given profile <code>TileDef</code>.
     *
     * @param ctx     The current context.
     * @param tileDef The profile for tile request.
     * @return The request.
     */
    TileResult createRequest(Context ctx, TileRequest tileDef);

    /**
     * Tells this instance to cancel the tile request for the given data.
     */
    void cancelRequests(long x, long y, int zoom);

    /**
     * Cancels all pending requests in the tile manager.
     */
    void cancelPendingRequests();

    /**
     * Get the pending tile requests.
     *
     * @return The pending requests.
     */
    Collection getPendingRequests();

    /**
     * Stops the pending tile requests.
     *
     * @param cancelRunningTasks Whether running tasks are cancelled as well.
     */
    void stopPendingRequests(boolean cancelRunningTasks);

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
    void setPaused(boolean paused);

    void reset();

    void shutdown();

    abstract class RequestManagerDefaults {

        public static void stopPendingRequests(MapTileProvider mapTileProvider, boolean cancelRunningTasks, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: stopPendingRequests");
            } else {
                if ((i & 1) != 0) {
                    cancelRunningTasks = false;
                }

                mapTileProvider.stopPendingRequests(cancelRunningTasks);
            }
        }
    }

}
