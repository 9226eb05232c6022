/*
 * Runs tasks on one lazily built shared scheduler, now or after a millisecond delay; killAll stops
 * it and clears it so the next call builds a new one.
 */
package com.evdedex.monitoring.utils;

import com.evdedex.infra.log.LPMobileLog;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutor {

    private static final String TAG = ThreadPoolExecutor.class.getSimpleName();

    private static final int THREAD_POOL_SIZE = 5;
    private static final long THREAD_KEEP_ALIVE_TIME = 60; // seconds

    private static ScheduledThreadPoolExecutor mExecutor;

    /**
     * Synchronized so concurrent first calls create only one executor.
     */
    private static synchronized void init() {

        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
            // allowCoreThreadTimeOut rejects a zero keep-alive, so 60 seconds is set first; idle
            // threads then exit.
            mExecutor.setKeepAliveTime(THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS);
            mExecutor.allowCoreThreadTimeOut(true);
            mExecutor.setMaximumPoolSize(THREAD_POOL_SIZE);
        }

    }

    public static void execute(Runnable runnable) {
        init();
        executeDelayed(runnable, 0);
    }

    public static synchronized void executeDelayed(Runnable runnable, long delay) {
        init();
        mExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public static synchronized void killAll() {
        try {
            if (mExecutor != null) {
                LPMobileLog.d(TAG, "Start killing ThreadPoolExecutor");
                mExecutor.shutdown();
                // Allows up to one second for pending work before shutdownNow interrupts the rest.
                mExecutor.awaitTermination(1, TimeUnit.SECONDS);
                mExecutor.shutdownNow();
                LPMobileLog.d(TAG, "Finished killing ThreadPoolExecutor");
            }
        } catch (InterruptedException e) {
            LPMobileLog.w(TAG, "Error killing ThreadPoolExecutor");
        } finally {
            // Cleared even after an interrupt, so later calls rebuild the executor.
            mExecutor = null;
        }
    }
}
