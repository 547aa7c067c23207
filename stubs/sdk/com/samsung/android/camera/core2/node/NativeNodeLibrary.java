/*
 * Stand-in for the vendor algorithm libraries (HDR, all-in-focus, image enhancement, beauty, ...)
 * that NativeNode reaches through JNI on the device; none of them exists here. One instance is the
 * native peer of one node. It keeps the command protocol: a call whose arguments don't match the
 * command's declared types in number and type fails, and so does a frame whose memory is shorter
 * than its BufferInfo says (NV21). Otherwise it answers in the plainest way that lets a chain run:
 * image buffers pass through unchanged, Boolean true, numbers 0, arrays empty, and a DirectBuffer
 * result is a copy of the last frame handed in (null before any). After a DirectBuffer result each
 * registered event is posted once: an Integer payload is 100 (progress done), others as above.
 * The panorama and wide selfie nodes' libraries stitch, in PanoramaStitcher.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class NativeNodeLibrary {
    private static final CLog.Tag TAG = new CLog.Tag(NativeNodeLibrary.class.getSimpleName());
    private static final int PROGRESS_DONE = 100;

    private final int mNodeId;
    private final EventSink mEventSink;
    private final Map<Integer, Class<?>[]> mEventPayloadTypes = new LinkedHashMap<>();
    private final PanoramaStitcher mPanoramaStitcher;
    private DirectBuffer mLastFrame;

    private NativeNodeLibrary(int nodeId, EventSink eventSink) {
        mNodeId = nodeId;
        mEventSink = eventSink;
        mPanoramaStitcher = nodeId == PanoramaStitcher.NODE_ID || nodeId == PanoramaStitcher.WIDE_SELFIE_NODE_ID
                ? new PanoramaStitcher(eventSink) : null;
    }

    static void load() {
        CLog.i(TAG, "load - the vendor libraries are served by a Java stand-in");
    }

    static NativeNodeLibrary create(int nodeId, EventSink eventSink) {
        return new NativeNodeLibrary(nodeId, eventSink);
    }

    void init() {
    }

    void deinit() {
        mLastFrame = null;
    }

    void release() {
        mLastFrame = null;
        mEventPayloadTypes.clear();
    }

    void registerEvent(int eventId, Class<?>[] payloadTypes) {
        mEventPayloadTypes.put(eventId, payloadTypes);
    }

    Object call(int commandId, Class<?> resultType, Class<?>[] argTypes, Object[] args) {
        if (args.length != argTypes.length) {
            throw new IllegalArgumentException(String.format(Locale.UK, "node %d command %d takes %s, got %d arguments",
                    mNodeId, commandId, Arrays.toString(argTypes), args.length));
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !argTypes[i].isInstance(args[i])) {
                throw new IllegalArgumentException(String.format(Locale.UK, "node %d command %d argument %d is %s, not %s",
                        mNodeId, commandId, i, args[i].getClass().getName(), argTypes[i].getName()));
            }
            if (args[i] instanceof BufferInfo) {
                mLastFrame = copyOf(checkFrame((BufferInfo) args[i]));
            } else if (args[i] instanceof DirectBuffer) {
                mLastFrame = copyOf((DirectBuffer) args[i]);
            }
        }
        if (mPanoramaStitcher != null) {
            return mPanoramaStitcher.call(commandId, args);
        }
        if (!DirectBuffer.class.isAssignableFrom(resultType)) {
            return plainValue(resultType);
        }
        DirectBuffer result = mLastFrame == null ? null : copyOf(mLastFrame);
        for (Map.Entry<Integer, Class<?>[]> event : mEventPayloadTypes.entrySet()) {
            Class<?>[] types = event.getValue();
            mEventSink.post(event.getKey(), eventValue(types[0]), eventValue(types[1]), eventValue(types[2]));
        }
        return result;
    }

    private static DirectBuffer checkFrame(BufferInfo bufferInfo) {
        int frameSize = bufferInfo.rowStride * bufferInfo.heightSlice * 3 / 2;
        if (bufferInfo.buffer == null || bufferInfo.buffer.capacity() < frameSize) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s needs %d bytes, the buffer has %s",
                    bufferInfo, frameSize, bufferInfo.buffer == null ? "none" : bufferInfo.buffer.capacity()));
        }
        return bufferInfo.buffer;
    }

    private static DirectBuffer copyOf(DirectBuffer frame) {
        ByteBuffer source = frame.rentByteBuffer();
        byte[] bytes = new byte[source.capacity()];
        source.rewind();
        source.get(bytes);
        frame.returnByteBuffer(source);
        DirectBuffer copy = DirectBuffer.allocate(bytes.length);
        copy.put(bytes);
        return copy.rewind();
    }

    private static Object eventValue(Class<?> type) {
        return type == Integer.class ? Integer.valueOf(PROGRESS_DONE) : plainValue(type);
    }

    private static Object plainValue(Class<?> type) {
        if (type == Boolean.class) {
            return Boolean.TRUE;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == Long.class) {
            return 0L;
        } else if (type == Float.class) {
            return 0f;
        } else if (type == Double.class) {
            return 0d;
        } else if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        }
        return null;
    }

    interface EventSink {
        void post(int eventId, Object arg1, Object arg2, Object arg3);
    }
}
