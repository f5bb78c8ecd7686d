package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Interface of the {@link LongRunningTaskService} binder (bound in the app's process).
 */
public interface AxisStyle extends IInterface {

    /** @return the task that is running, or null. */
    LongRunningTask getCurrentTask();

    /** Cancels the task of the given id; false if it is not the current task. */
    boolean cancel(String taskId);

    /** Starts the task: 1 when started, -2 when another task is running. */
    int startTask(LongRunningTask task);

    boolean isTaskRunning(String taskId);

    void registerCallback(MapOverlay cb);

    void unregisterCallback(MapOverlay cb);

    /** @return true when no task is running or awaiting its end. */
    boolean isIdle();

    /** Binder of the service; it is its own interface. */
    abstract class Stub extends Binder implements AxisStyle {
        private static final String DESCRIPTOR = "com.miberen.mapapp.lrt.AxisStyle";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** @return the interface of the given (local) binder, or null. */
        public static AxisStyle asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AxisStyle ? (AxisStyle) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
