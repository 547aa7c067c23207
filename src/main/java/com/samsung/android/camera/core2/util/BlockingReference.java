package com.samsung.android.camera.core2.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A reference that another thread sets once; get waits until it is set.
 */
public class BlockingReference<T> {
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private volatile T mValue;

    public void set(T value) {
        mValue = value;
        mLatch.countDown();
    }

    /**
     * The value as it is now, without waiting (null while unset).
     */
    public T getNow() {
        return mValue;
    }

    /**
     * Waits until the value is set; null when the waiting thread is interrupted.
     */
    public T get() {
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mValue;
    }

    public T get(long timeout, TimeUnit unit) throws TimeoutException {
        try {
            if (!mLatch.await(timeout, unit)) {
                throw new TimeoutException("value is not set in " + timeout + " " + unit);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TimeoutException("interrupted");
        }
        return mValue;
    }
}
