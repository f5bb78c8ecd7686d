package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Listener of the {@link LongRunningTaskService}: gets the state, progress and end of its tasks.
 * Listeners live in the app's process; {@link DrawTarget} is the base class to extend.
 */
public interface MapOverlay extends IInterface {

    void onTaskStarted(LongRunningTask task);

    void onTaskFinished(String taskId, String msg, boolean success);

    void onTaskProgress(String taskId, long progress, long max, CharSequence msg);

    void onTaskUpdate(LongRunningTask task);

    /** A listener that is its own (local) binder. */
    abstract class DrawTarget extends Binder implements MapOverlay {

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onTaskStarted(LongRunningTask task) {
        }

        @Override
        public void onTaskUpdate(LongRunningTask task) {
        }
    }
}
