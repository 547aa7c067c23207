package com.samsung.android.camera.core2.callbackutil;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Forwards frames whose source is only valid during a call (camera images) to receivers that take
 * longer: each frame is copied into one of maxConcurrentThread pooled buffers of bufferSize bytes
 * and delivered on one of as many threads, and its buffer is free again when the delivery
 * returns. When every buffer is in use, a new frame is dropped ({@link #FORWARD_MODE_DROP}) or the
 * caller waits for a buffer ({@link #FORWARD_MODE_WAIT}).
 */
public class BufferForwarder {
    public static final int FORWARD_MODE_DROP = 0;
    public static final int FORWARD_MODE_WAIT = 1;

    private static final CLog.Tag TAG = new CLog.Tag(BufferForwarder.class.getSimpleName());

    private final int mBufferSize;
    private final int mMaxConcurrentThread;
    private final int mForwardMode;
    private final BlockingQueue<ByteBuffer> mFreeBuffers;
    private final ExecutorService mExecutor;
    private volatile boolean mReleased;

    public BufferForwarder(int bufferSize, int maxConcurrentThread, int forwardMode) {
        mBufferSize = ConditionChecker.checkPositive(bufferSize, "bufferSize");
        mMaxConcurrentThread = ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");
        mForwardMode = forwardMode;
        mFreeBuffers = new ArrayBlockingQueue<>(maxConcurrentThread);
        for (int i = 0; i < maxConcurrentThread; i++) {
            mFreeBuffers.add(ByteBuffer.allocateDirect(bufferSize));
        }
        mExecutor = Executors.newFixedThreadPool(maxConcurrentThread, runnable -> new Thread(runnable, "BufferForwarder"));
    }

    /**
     * Fills a free buffer on the calling thread (from position 0; fill sets the limit) and hands
     * it to delivery on a forwarder thread.
     *
     * @return false when the frame was not forwarded: the forwarder is released, or no buffer was
     *         free in drop mode
     */
    boolean forward(Consumer<ByteBuffer> fill, Consumer<ByteBuffer> delivery) {
        ByteBuffer buffer = takeFreeBuffer();
        if (buffer == null) {
            return false;
        }
        try {
            buffer.clear();
            fill.accept(buffer);
            mExecutor.execute(() -> {
                try {
                    delivery.accept(buffer);
                } finally {
                    mFreeBuffers.add(buffer);
                }
            });
            return true;
        } catch (RuntimeException e) {
            mFreeBuffers.add(buffer);
            if (e instanceof RejectedExecutionException) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Runs delivery on the calling thread once every frame in flight has been delivered.
     */
    void forwardAfterPending(Runnable delivery) {
        ByteBuffer[] buffers = new ByteBuffer[mMaxConcurrentThread];
        try {
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = mFreeBuffers.take();
            }
            delivery.run();
        } catch (InterruptedException e) {
            CLog.e(TAG, "forwardAfterPending - interrupted");
            Thread.currentThread().interrupt();
        } finally {
            for (ByteBuffer buffer : buffers) {
                if (buffer != null) {
                    mFreeBuffers.add(buffer);
                }
            }
        }
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isCompatibleWith(int bufferSize, int maxConcurrentThread, int forwardMode) {
        return mBufferSize == bufferSize && mMaxConcurrentThread == maxConcurrentThread && mForwardMode == forwardMode;
    }

    /**
     * Frames in flight are still delivered; later ones are not forwarded.
     */
    public void release() {
        mReleased = true;
        mExecutor.shutdown();
    }

    private ByteBuffer takeFreeBuffer() {
        if (mReleased) {
            return null;
        }
        if (mForwardMode == FORWARD_MODE_WAIT) {
            try {
                return mFreeBuffers.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return mFreeBuffers.poll();
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "BufferForwarder(bufferSize %d, maxConcurrentThread %d, forwardMode %d%s)",
                mBufferSize, mMaxConcurrentThread, mForwardMode, mReleased ? ", released" : "");
    }
}
