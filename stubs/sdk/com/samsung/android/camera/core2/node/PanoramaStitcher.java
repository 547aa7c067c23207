/*
 * Stand-in for the vendor panorama stitching library behind PanoramaNode (node id 1100100), and
 * for the wide selfie library behind SecWideSelfieNode (node id 1200100), which stitches with the
 * same commands; the libraries themselves don't exist here. It stitches in the plainest way: the
 * frames fed during a capture are laid side by side from left to right, up to the widest panorama
 * the node allows (maxHorizontalRate frames, after which it takes no more). It reports the sweep
 * as going right, the right end of the stitched part after each frame and the progress of the
 * stitching.
 */
package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PanoramaStitcher {
    static final int NODE_ID = 1100100;
    static final int WIDE_SELFIE_NODE_ID = 1200100;

    private static final int COMMAND_INIT = 100;
    private static final int COMMAND_START_CAPTURE = 101;
    private static final int COMMAND_ADD_FRAME = 102;
    private static final int COMMAND_STITCH = 103;
    private static final int COMMAND_GET_RESULT_SIZE = 104;
    private static final int COMMAND_CANCEL_CAPTURE = 105;
    private static final int EVENT_PROGRESS = 1;
    private static final int EVENT_DIRECTION = 2;
    private static final int EVENT_RECT = 3;
    private static final int DIRECTION_RIGHT = 1;

    private final NativeNodeLibrary.EventSink mEventSink;
    private final List<byte[]> mFrames = new ArrayList<>();
    private int mMaxFrameCount = 1;
    private Size mFrameSize;
    private Size mResultSize;

    PanoramaStitcher(NativeNodeLibrary.EventSink eventSink) {
        mEventSink = eventSink;
    }

    Object call(int commandId, Object[] args) {
        switch (commandId) {
            case COMMAND_INIT:
                mMaxFrameCount = Math.max(1, (Integer) args[1]);
                return null;
            case COMMAND_START_CAPTURE:
            case COMMAND_CANCEL_CAPTURE:
                mFrames.clear();
                mResultSize = null;
                return null;
            case COMMAND_ADD_FRAME:
                return addFrame((DirectBuffer) args[0], (Size) args[1]);
            case COMMAND_STITCH:
                return stitch();
            case COMMAND_GET_RESULT_SIZE:
                return mResultSize;
            default:
                throw new IllegalArgumentException(String.format(Locale.UK, "panorama command %d is unknown", commandId));
        }
    }

    private int addFrame(DirectBuffer frame, Size size) {
        if (mFrames.size() >= mMaxFrameCount) {
            return -1;
        }
        if (!mFrames.isEmpty() && !size.equals(mFrameSize)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "frame %s after frames of %s", size, mFrameSize));
        }
        mFrameSize = size;
        byte[] bytes = new byte[ImageUtils.getNV21BufferSize(size)];
        frame.rewind();
        frame.get(bytes);
        frame.rewind();
        mFrames.add(bytes);
        if (mFrames.size() == 1) {
            mEventSink.post(EVENT_DIRECTION, DIRECTION_RIGHT, null, null);
        }
        mEventSink.post(EVENT_RECT, mFrames.size() * size.getWidth(), 0, null);
        return mFrames.size();
    }

    /**
     * The frames side by side as one packed NV21 picture; null when none was fed.
     */
    private DirectBuffer stitch() {
        if (mFrames.isEmpty()) {
            return null;
        }
        int count = mFrames.size();
        int width = mFrameSize.getWidth();
        int height = mFrameSize.getHeight();
        int chromaHeight = (height + 1) / 2;
        mResultSize = new Size(width * count, height);
        byte[] result = new byte[ImageUtils.getNV21BufferSize(mResultSize)];
        for (int i = 0; i < count; i++) {
            byte[] frame = mFrames.get(i);
            for (int row = 0; row < height + chromaHeight; row++) {
                System.arraycopy(frame, row * width, result, row * width * count + i * width, width);
            }
            mEventSink.post(EVENT_PROGRESS, (i + 1) * 100 / count, null, null);
        }
        mFrames.clear();
        DirectBuffer stitched = DirectBuffer.allocate(result.length);
        stitched.put(result);
        return stitched.rewind();
    }
}
