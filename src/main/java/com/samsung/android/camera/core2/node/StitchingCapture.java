package com.samsung.android.camera.core2.node;

import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A sweep capture of the vendor stitching libraries (panorama, wide selfie), which share one
 * command protocol: a capture is started, fed preview frames until the engine can take no more,
 * and then either cancelled or stitched. The stitching runs on the capture's own thread, where the
 * node's handler gets the stitched picture (packed NV21). A node makes one when it is initialized
 * and releases it when it is deinitialized.
 */
public final class StitchingCapture {
    public static final int FRAME_SKIPPED = 0;
    public static final int FRAME_TAKEN = 1;
    /**
     * The engine can take no more frames; the capture should be stitched.
     */
    public static final int FRAME_FULL = -1;

    /**
     * (previewSize, maxHorizontalRate, maxVerticalRate, scaleRate)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Size.class, Integer.class, Integer.class, Integer.class) {/*no-op*/};
    /**
     * (deviceOrientation, motionStitchingEnable)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_START_CAPTURE =
            new NativeNode.Command<Void>(101, Integer.class, Boolean.class) {/*no-op*/};
    /**
     * (packed NV21 frame, its size) -> how many frames the capture holds; negative when the engine
     * can take no more.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_ADD_FRAME =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, Size.class) {/*no-op*/};
    /**
     * The stitched picture as packed NV21.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_STITCH = new NativeNode.Command<DirectBuffer>(103) {/*no-op*/};
    private static final NativeNode.Command<Size> NATIVE_COMMAND_GET_RESULT_SIZE = new NativeNode.Command<Size>(104) {/*no-op*/};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_CANCEL_CAPTURE = new NativeNode.Command<Void>(105) {/*no-op*/};

    private enum State {
        IDLE,
        CAPTURING,
        STITCHING
    }

    private final CLog.Tag mTag;
    private final NativeCaller mNativeCaller;
    private final ExecutorService mStitchExecutor = Executors.newSingleThreadExecutor();
    private State mState = State.IDLE;
    private int mTakenFrameCount;

    /**
     * Sets the engine up for sweeps of at most maxHorizontalRate frame widths across and
     * maxVerticalRate frame heights down.
     */
    public StitchingCapture(CLog.Tag tag, NativeCaller nativeCaller, Size previewSize, int maxHorizontalRate,
                            int maxVerticalRate, int scaleRate) {
        mTag = tag;
        mNativeCaller = nativeCaller;
        nativeCaller.nativeCall(NATIVE_COMMAND_INIT, previewSize, maxHorizontalRate, maxVerticalRate, scaleRate);
    }

    public synchronized boolean isCapturing() {
        return mState == State.CAPTURING;
    }

    /**
     * @return false when a capture is still running or stitching
     */
    public synchronized boolean start(int deviceOrientation, boolean motionStitchingEnable) {
        if (mState != State.IDLE) {
            CLog.e(mTag, "startCapture fail - state %s", mState);
            return false;
        }
        CLog.i(mTag, "startCapture - deviceOrientation %d, motionStitching %b", deviceOrientation, motionStitchingEnable);
        mNativeCaller.nativeCall(NATIVE_COMMAND_START_CAPTURE, deviceOrientation, motionStitchingEnable);
        mTakenFrameCount = 0;
        mState = State.CAPTURING;
        return true;
    }

    public synchronized void cancel() {
        if (mState != State.CAPTURING) {
            CLog.w(mTag, "cancelCapture - not capturing, state %s", mState);
            return;
        }
        CLog.i(mTag, "cancelCapture - %d frames dropped", mTakenFrameCount);
        mNativeCaller.nativeCall(NATIVE_COMMAND_CANCEL_CAPTURE);
        mState = State.IDLE;
    }

    /**
     * Feeds the preview frame to the engine.
     *
     * @return FRAME_TAKEN when the engine took it as a new frame, FRAME_FULL when it can take no
     * more, else FRAME_SKIPPED
     */
    public synchronized int addFrame(Image preview) {
        Size size = new Size(preview.getWidth(), preview.getHeight());
        ImageBuffer frame = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(size), null);
        ImageUtils.convertFlexibleYuvToPackedNV21(preview, frame);
        int takenFrameCount = mNativeCaller.nativeCall(NATIVE_COMMAND_ADD_FRAME, frame, size);
        if (takenFrameCount < 0) {
            CLog.i(mTag, "addFrame - full with %d frames", mTakenFrameCount);
            return FRAME_FULL;
        }
        if (takenFrameCount > mTakenFrameCount) {
            mTakenFrameCount = takenFrameCount;
            return FRAME_TAKEN;
        }
        return FRAME_SKIPPED;
    }

    /**
     * Ends the capture and stitches its frames on the capture's thread; onFail runs there instead
     * of the handler when the engine or the handler fails.
     */
    public synchronized void stitch(ResultHandler handler, Runnable onFail) {
        if (mState != State.CAPTURING) {
            CLog.w(mTag, "stopCapture - not capturing, state %s", mState);
            return;
        }
        mState = State.STITCHING;
        mStitchExecutor.execute(() -> {
            try {
                DirectBuffer stitched = mNativeCaller.nativeCall(NATIVE_COMMAND_STITCH);
                Size size = mNativeCaller.nativeCall(NATIVE_COMMAND_GET_RESULT_SIZE);
                if (stitched == null || size == null) {
                    throw new InvalidOperationException("the engine stitched nothing");
                }
                synchronized (this) {
                    if (mState != State.STITCHING) {
                        CLog.i(mTag, "stitch - released while stitching, the result is dropped");
                        return;
                    }
                }
                handler.onStitched(stitched, size);
            } catch (InvalidOperationException e) {
                CLog.e(mTag, "stitch fail - %s", e);
                onFail.run();
            } finally {
                synchronized (this) {
                    mState = State.IDLE;
                }
            }
        });
    }

    /**
     * Cancels a running capture; a stitch that is running drops its result unless the handler has
     * it already.
     */
    public void release() {
        synchronized (this) {
            if (mState == State.CAPTURING) {
                mNativeCaller.nativeCall(NATIVE_COMMAND_CANCEL_CAPTURE);
            }
            mState = State.IDLE;
        }
        mStitchExecutor.shutdownNow();
    }

    /**
     * The node's nativeCall, through which the capture reaches the engine.
     */
    public interface NativeCaller {
        <T> T nativeCall(NativeNode.Command<T> command, Object... args);
    }

    public interface ResultHandler {
        void onStitched(DirectBuffer stitched, Size size);
    }
}
