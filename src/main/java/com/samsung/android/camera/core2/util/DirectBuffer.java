package com.samsung.android.camera.core2.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Direct memory in the platform's byte order: the form in which frames move between the nodes and
 * are handed to the algorithm libraries as a native argument.
 *
 * <p>Like a ByteBuffer it has a position that the relative get and put forms advance; its limit is
 * always its capacity. A released buffer can't be used any more.
 */
public class DirectBuffer {
    private static final CLog.Tag TAG = new CLog.Tag(DirectBuffer.class.getSimpleName());

    private ByteBuffer mBuffer;
    private final Set<ByteBuffer> mRentedBuffers = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Takes the given memory as it is, shared and not copied.
     */
    DirectBuffer(ByteBuffer buffer) {
        mBuffer = buffer.order(ByteOrder.nativeOrder());
    }

    /**
     * The memory comes from ByteBuffer.allocateDirect, so there is no native library behind this
     * class to load. The call stays so that callers keep their start-up order.
     */
    public static void loadLibrary() {
    }

    public static DirectBuffer allocate(int capacity) {
        return new DirectBuffer(ByteBuffer.allocateDirect(ConditionChecker.checkPositive(capacity, "capacity")));
    }

    /**
     * The memory itself, for the classes of this package; position and limit are this buffer's.
     */
    synchronized ByteBuffer byteBuffer() {
        if (mBuffer == null) {
            throw new IllegalStateException("DirectBuffer is already released");
        }
        return mBuffer;
    }

    public int capacity() {
        return byteBuffer().capacity();
    }

    public DirectBuffer rewind() {
        byteBuffer().rewind();
        return this;
    }

    /**
     * Copies from the position as many bytes as both sides have left; both positions advance.
     */
    public void get(ByteBuffer dst) {
        ByteBuffer src = byteBuffer();
        int length = Math.min(src.remaining(), dst.remaining());
        ByteBuffer part = src.duplicate();
        part.limit(part.position() + length);
        dst.put(part);
        src.position(src.position() + length);
    }

    public void get(DirectBuffer dst) {
        get(dst.byteBuffer());
    }

    /**
     * Fills the array from the position, or as much of it as this buffer has left.
     */
    public void get(byte[] dst) {
        ByteBuffer src = byteBuffer();
        src.get(dst, 0, Math.min(dst.length, src.remaining()));
    }

    public void put(byte[] src) {
        byteBuffer().put(src);
    }

    /**
     * A view of this memory from the current position, for code that works on ByteBuffers. It
     * stays valid until it is handed back with {@link #returnByteBuffer} and must not be kept.
     */
    public ByteBuffer rentByteBuffer() {
        ByteBuffer rented = byteBuffer().duplicate().order(ByteOrder.nativeOrder());
        synchronized (mRentedBuffers) {
            mRentedBuffers.add(rented);
        }
        return rented;
    }

    public void returnByteBuffer(ByteBuffer rented) {
        synchronized (mRentedBuffers) {
            if (!mRentedBuffers.remove(rented)) {
                CLog.w(TAG, "returnByteBuffer - %s was not rented from this buffer", rented);
            }
        }
    }

    /**
     * Drops this buffer's hold on the memory; the JVM frees it once no view refers to it.
     */
    public synchronized void release() {
        synchronized (mRentedBuffers) {
            if (!mRentedBuffers.isEmpty()) {
                CLog.w(TAG, "release - %d rented byte buffers are not returned", mRentedBuffers.size());
                mRentedBuffers.clear();
            }
        }
        mBuffer = null;
    }

    @Override
    public synchronized String toString() {
        return mBuffer == null ? "DirectBuffer[released]"
                : String.format(Locale.UK, "DirectBuffer[pos %d, cap %d]", mBuffer.position(), mBuffer.capacity());
    }
}
