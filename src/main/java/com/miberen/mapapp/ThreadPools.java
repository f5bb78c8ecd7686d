/*
 * Factory for bounded executors that drop work instead of blocking when saturated; their threads
 * come from plain Thread constructors.
 */
package com.miberen.mapapp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {

    public static final ThreadPools INSTANCE = new ThreadPools();

    private static final Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }

    private static final Thread newBlockingThread(Runnable runnable) {
        return new Thread(runnable);
    }

    private ThreadPools() {
    }

    public static ThreadPoolExecutor createDiscardOldestPool(int size, int keepAliveMax, long timeout) {
        // When both threads and queue are full, DiscardOldestPolicy removes the task at the queue
        // head and resubmits the new one.
        return new ThreadPoolExecutor(size, keepAliveMax, timeout, TimeUnit.SECONDS, (BlockingQueue) new LifoDeque(keepAliveMax), ThreadPools::newThread, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public static ThreadPoolExecutor createDiscardPool(int size, int keepAliveMax, long timeout) {
        // Example: with size 2 and keepAliveMax 4, the pool runs two tasks, queues four, adds two
        // more threads, and silently drops the ninth task.
        return new ThreadPoolExecutor(size, keepAliveMax, timeout, TimeUnit.SECONDS, new LinkedBlockingQueue(keepAliveMax), ThreadPools::newBlockingThread, new ThreadPoolExecutor.DiscardPolicy());
    }

}
