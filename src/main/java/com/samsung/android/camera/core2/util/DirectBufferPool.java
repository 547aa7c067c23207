package com.samsung.android.camera.core2.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Keeps DirectBuffers that were handed back, so that the pictures of a sequence, which all have
 * the same size, reuse their memory instead of allocating it for each picture.
 *
 * <p>At most maxCount idle buffers are kept. When a sequence ends the pool shrinks to minCount,
 * ready for the next one; when the processing thread ends it frees them all.
 */
public class DirectBufferPool {
    private static final CLog.Tag TAG = new CLog.Tag(DirectBufferPool.class.getSimpleName());

    private final int mMinCount;
    private final int mMaxCount;
    private final Deque<DirectBuffer> mIdleBuffers = new ArrayDeque<>();

    /**
     * Keeps one buffer between sequences and as many as a YUV picture reader holds images.
     */
    public DirectBufferPool(Context context) {
        this(context, 1, MemoryUtils.getYuvImageReaderMaxBufferCount());
    }

    /**
     * A low-RAM device keeps no buffer between sequences.
     */
    public DirectBufferPool(Context context, int minCount, int maxCount) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        mMinCount = activityManager != null && activityManager.isLowRamDevice() ? 0 : minCount;
        mMaxCount = maxCount;
    }

    /**
     * An idle buffer of exactly this capacity, rewound, or a new one.
     */
    public synchronized DirectBuffer obtainBuffer(int capacity) {
        for (Iterator<DirectBuffer> iterator = mIdleBuffers.iterator(); iterator.hasNext(); ) {
            DirectBuffer buffer = iterator.next();
            if (buffer.capacity() == capacity) {
                iterator.remove();
                return buffer.rewind();
            }
        }
        return DirectBuffer.allocate(capacity);
    }

    /**
     * Takes a buffer back for reuse; the oldest idle buffer is freed when the pool is full.
     */
    public synchronized void returnBuffer(DirectBuffer buffer) {
        mIdleBuffers.addFirst(buffer);
        while (mIdleBuffers.size() > mMaxCount) {
            mIdleBuffers.removeLast().release();
        }
    }

    public synchronized void releaseBuffers(boolean isSequenceEnd) {
        int keepCount = isSequenceEnd ? mMinCount : 0;
        CLog.i(TAG, "releaseBuffers - %d idle buffers, keeping %d", mIdleBuffers.size(), keepCount);
        while (mIdleBuffers.size() > keepCount) {
            mIdleBuffers.removeLast().release();
        }
    }
}
