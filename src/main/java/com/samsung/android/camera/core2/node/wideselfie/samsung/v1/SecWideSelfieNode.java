package com.samsung.android.camera.core2.node.wideselfie.samsung.v1;

import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.StitchingCapture;
import com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * The wide selfie node of the vendor's stitching library, which stitches as the panorama engine
 * does: this node feeds it the preview frames of a capture and relays what it reports (each frame
 * taken, the direction of the sweep, where the stitched part ends, the stitching progress). When
 * the capture stops, by the maker or because the engine can take no more, the frames are stitched
 * off the caller's thread, mirrored when flip stitching is on, and given as the thumbnail and then
 * the packed NV21 result, which the maker encodes.
 */
public class SecWideSelfieNode extends WideSelfieNodeBase {
    private static final CLog.Tag SEC_WIDE_SELFIE_V1_TAG = new CLog.Tag("V1/" + SecWideSelfieNode.class.getSimpleName());
    private static final int NODE_ID = 1200100;

    private static final int EVENT_PROGRESS = 1;
    private static final int EVENT_DIRECTION = 2;
    private static final int EVENT_RECT = 3;
    private static final int EVENT_LIVE_PREVIEW = 4;
    private static final int EVENT_UI_IMAGE = 5;
    private static final int EVENT_NOTIFY = 6;

    private static final int NOTIFY_CAPTURED = 0;
    private static final int NOTIFY_CAPTURED_MAX_FRAMES = 1;
    private static final int ERROR_STITCHING_FAIL = 1;

    /**
     * The widest sweep of a wide selfie, in degrees; a camera that does not tell its view angle
     * gets DEFAULT_MAX_FRAME_RATE frame widths.
     */
    private static final int MAX_SWEEP_ANGLE = 180;
    private static final int DEFAULT_MAX_FRAME_RATE = 3;

    private final WideSelfieInitParam mInitParam;
    private final NodeCallback mNodeCallback;
    private StitchingCapture mStitchingCapture;

    public SecWideSelfieNode(WideSelfieInitParam initParam, NodeCallback nodeCallback) {
        super(NODE_ID, SEC_WIDE_SELFIE_V1_TAG, true);
        ConditionChecker.checkNotNull(initParam, "initParam");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mInitParam = initParam;
        mNodeCallback = nodeCallback;
        CLog.i(SEC_WIDE_SELFIE_V1_TAG, "SecWideSelfieNode - %s", initParam);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        super.onInitialized(nativePostInitCommands);
        setNativeCallback(new NativeNode.NativeCallback<Integer, Void, Void>(EVENT_PROGRESS) {
            @Override
            public void onPostEventFromNative(Integer progress, Void arg2, Void arg3) {
                mNodeCallback.onWideSelfieProgressStitching(progress);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<Integer, Void, Void>(EVENT_DIRECTION) {
            @Override
            public void onPostEventFromNative(Integer direction, Void arg2, Void arg3) {
                mNodeCallback.onWideSelfieDirectionChanged(direction);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<Integer, Integer, Void>(EVENT_RECT) {
            @Override
            public void onPostEventFromNative(Integer x, Integer y, Void arg3) {
                // The app gets the end of the stitched part as two ints, x then y, little-endian.
                mNodeCallback.onWideSelfieRectChanged(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(x).putInt(y).array());
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<byte[], Void, Void>(EVENT_LIVE_PREVIEW) {
            @Override
            public void onPostEventFromNative(byte[] livePreviewData, Void arg2, Void arg3) {
                mNodeCallback.onWideSelfieLivePreviewData(livePreviewData);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<byte[], Void, Void>(EVENT_UI_IMAGE) {
            @Override
            public void onPostEventFromNative(byte[] uiImageData, Void arg2, Void arg3) {
                mNodeCallback.onWideSelfieUIImageData(uiImageData);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<Integer, Void, Void>(EVENT_NOTIFY) {
            @Override
            public void onPostEventFromNative(Integer message, Void arg2, Void arg3) {
                mNodeCallback.onWideSelfieNotify(message);
            }
        });
        int viewAngle = mInitParam.horizontalViewAngle;
        int maxHorizontalRate = viewAngle > 0 ? Math.max(1, MAX_SWEEP_ANGLE / viewAngle) : DEFAULT_MAX_FRAME_RATE;
        // A wide selfie sweeps sideways only.
        mStitchingCapture = new StitchingCapture(SEC_WIDE_SELFIE_V1_TAG, this::nativeCall, mInitParam.previewSize, maxHorizontalRate,
                1, mInitParam.scaleRate);
    }

    @Override
    protected void onDeinitialized() {
        mStitchingCapture.release();
        super.onDeinitialized();
    }

    @Override
    public synchronized void startCapture() {
        if (!isActivated()) {
            CLog.e(SEC_WIDE_SELFIE_V1_TAG, "startCapture fail - not activated");
            return;
        }
        mStitchingCapture.start(getDeviceOrientation(), getMotionStitchingEnable());
    }

    @Override
    public synchronized void stopCapture() {
        if (isInitialized()) {
            stitch();
        }
    }

    @Override
    public synchronized void cancelCapture() {
        if (isInitialized()) {
            mStitchingCapture.cancel();
        }
    }

    /**
     * Feeds the frame to the engine while capturing; the preview itself goes on unchanged.
     */
    @Override
    protected synchronized Image processPreview(Image preview, ExtraBundle extraBundle) {
        if (!mStitchingCapture.isCapturing()) {
            return preview;
        }
        int added = mStitchingCapture.addFrame(preview);
        if (added == StitchingCapture.FRAME_FULL) {
            mNodeCallback.onWideSelfieNotify(NOTIFY_CAPTURED_MAX_FRAMES);
            stitch();
        } else if (added == StitchingCapture.FRAME_TAKEN) {
            mNodeCallback.onWideSelfieNotify(NOTIFY_CAPTURED);
        }
        return preview;
    }

    /**
     * Ends the capture; the stitching runs on the capture's own thread. Called with the node's
     * lock held.
     */
    private void stitch() {
        boolean flip = getFlipStitchingEnable();
        mStitchingCapture.stitch((stitched, size) -> makeResult(stitched, size, flip),
                () -> mNodeCallback.onWideSelfieError(ERROR_STITCHING_FAIL));
    }

    private void makeResult(DirectBuffer stitched, Size size, boolean flip) {
        CLog.i(SEC_WIDE_SELFIE_V1_TAG, "makeResult - %s, flip %b", size, flip);
        if (flip) {
            mirror(stitched, size);
        }
        Size thumbnailSize = ImageUtils.getSizeToFit(size, mInitParam.thumbnailSize);
        DirectBuffer thumbnail = ImageUtils.resizeNV21ToPackedNV21(stitched, size.getWidth(), size.getHeight(), size.getWidth(),
                size.getHeight(), thumbnailSize);
        if (thumbnail != null) {
            mNodeCallback.onWideSelfieThumbnailData(thumbnail, thumbnailSize);
        }
        mNodeCallback.onWideSelfieCaptureResult(stitched.rewind(), size, null, null);
    }

    /**
     * Turns the packed NV21 picture left to right, keeping each chroma pair (V, U) in order.
     */
    private static void mirror(DirectBuffer nv21, Size size) {
        int width = size.getWidth();
        int rows = size.getHeight() + (size.getHeight() + 1) / 2;
        byte[] bytes = new byte[ImageUtils.getNV21BufferSize(size)];
        nv21.rewind();
        nv21.get(bytes);
        byte[] row = new byte[width];
        for (int y = 0; y < rows; y++) {
            System.arraycopy(bytes, y * width, row, 0, width);
            boolean chroma = y >= size.getHeight();
            for (int x = 0; x < width; x++) {
                int source = chroma ? (width - 2 - (x & ~1)) + (x & 1) : width - 1 - x;
                bytes[y * width + x] = row[source];
            }
        }
        nv21.rewind();
        nv21.put(bytes);
        nv21.rewind();
    }
}
