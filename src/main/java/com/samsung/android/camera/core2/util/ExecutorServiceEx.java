package com.samsung.android.camera.core2.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService with a shutdown that lets queued tasks finish for a while before it gives up
 * on them.
 */
public class ExecutorServiceEx {
    private final ExecutorService mExecutorService;

    public ExecutorServiceEx(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    public boolean isShutdown() {
        return mExecutorService.isShutdown();
    }

    public Future<?> submit(Runnable task) {
        return mExecutorService.submit(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return mExecutorService.submit(task);
    }

    /**
     * Shuts down and waits up to timeoutSeconds for the tasks; what still runs then is
     * interrupted.
     */
    public void shutdownSafely(CLog.Tag tag, long timeoutSeconds) {
        mExecutorService.shutdown();
        try {
            if (!mExecutorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                CLog.w(tag, "shutdownSafely - tasks did not end in %d s, interrupting them", timeoutSeconds);
                mExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
