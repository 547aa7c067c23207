package com.samsung.android.camera.core2.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with an enable flag: lockIfFlagEnabled takes the lock only while the flag is on, so a
 * disabled processing step is skipped instead of waited for.
 */
public class FlagLock {
    private final ReentrantLock mLock = new ReentrantLock();
    private volatile boolean mFlagEnabled;

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    /**
     * Takes the lock and returns true when the flag is enabled; returns false without the lock
     * otherwise.
     */
    public boolean lockIfFlagEnabled() {
        mLock.lock();
        if (mFlagEnabled) {
            return true;
        }
        mLock.unlock();
        return false;
    }

    /**
     * Changes the flag under the lock, so that a step running now finishes first.
     */
    public void enableFlag(boolean enable) {
        mLock.lock();
        try {
            mFlagEnabled = enable;
        } finally {
            mLock.unlock();
        }
    }
}
