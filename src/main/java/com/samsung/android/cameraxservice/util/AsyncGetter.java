package com.samsung.android.cameraxservice.util;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Gets a value that must be computed on a handler's thread, from any other thread.
 */
public final class AsyncGetter {
    private static final String TAG = AsyncGetter.class.getSimpleName();

    private AsyncGetter() {
    }

    /**
     * Runs the callable on the handler's thread and waits up to the timeout for its value.
     *
     * @return the value, or null when the callable failed, the post failed or the time ran out
     */
    public static <T> T postAndGet(Handler handler, Callable<T> callable, long timeout, TimeUnit unit) {
        FutureTask<T> task = new FutureTask<>(callable);
        if (!handler.post(task)) {
            Log.e(TAG, "postAndGet - post failed, the handler's looper is quitting");
            return null;
        }
        try {
            return task.get(timeout, unit);
        } catch (InterruptedException e) {
            Log.e(TAG, "postAndGet - interrupted");
            task.cancel(false);
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "postAndGet - failed : " + e);
            task.cancel(false);
            return null;
        }
    }
}
