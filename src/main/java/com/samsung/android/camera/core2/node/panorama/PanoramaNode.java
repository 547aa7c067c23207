/*
 * Ties the panorama node's life to a StitchingCapture and a one-node JPEG chain: both are built in
 * onInitialized after the native events are wired, and released in onDeinitialized before the
 * base. Start, stop, cancel and processPreview are synchronized on the node, so frame feeding
 * never interleaves with starting or ending a capture. The frame budget counted in processPreview,
 * the last direction the engine reported and the device orientation when the capture ends decide
 * how the stitched picture is encoded and described in the result.
 */
package com.samsung.android.camera.core2.node.panorama;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.StitchingCapture;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.util.Map;

/**
 * The panorama node when no vendor panorama library is configured. The stitching engine is a
 * library behind the native node: this node feeds it the preview frames of a capture and relays
 * what it reports (each frame taken, the direction of the sweep, where the stitched part ends,
 * the stitching progress). When the capture stops, by the maker or because the engine can take no
 * more, the panorama is stitched off the caller's thread and given as its thumbnail and then its
 * JPEG.
 */
public class PanoramaNode extends PanoramaNodeBase {
    private static final CLog.Tag PANORAMA_TAG = new CLog.Tag(PanoramaNode.class.getSimpleName());
    private static final int NODE_ID = 1100100;

    /**
     * Event codes the native node posts; onInitialized binds each one to exactly one maker
     * callback.
     */
    private static final int EVENT_PROGRESS = 1;
    private static final int EVENT_DIRECTION = 2;
    private static final int EVENT_RECT = 3;
    private static final int EVENT_LIVE_PREVIEW = 4;
    private static final int EVENT_UI_IMAGE = 5;
    private static final int EVENT_NOTIFY = 6;

    private final PanoramaInitParam mInitParam;
    private final NodeCallback mNodeCallback;
    /**
     * Only encoding errors are logged here; JPEG progress and thumbnails are ignored, because
     * sendThumbnail builds the thumbnail itself and a failed encode shows up as a null result in
     * makeResult.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(int error) {
            CLog.e(PANORAMA_TAG, "jpeg encoding fail - error %d", error);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
        }
    };

    private StitchingCapture mStitchingCapture;
    /**
     * Preview frames counted since the last successful start, including the frame that crosses
     * maxFrameCount.
     */
    private int mFedFrameCount;
    /**
     * -1 until the engine reports a direction; it is written from the native callback, which holds
     * no node lock, and read in stitch, hence volatile.
     */
    private volatile int mDirection = -1;
    private NodeChain<ImageBuffer, ImageBuffer> mJpegNodeChain;

    public PanoramaNode(PanoramaInitParam initParam, NodeCallback nodeCallback) {
        super(NODE_ID, PANORAMA_TAG, true);
        mInitParam = initParam;
        mNodeCallback = nodeCallback;
        CLog.i(PANORAMA_TAG, "PanoramaNode - %s", initParam);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        super.onInitialized(nativePostInitCommands);
        setNativeCallback(new NativeNode.NativeCallback<Integer, Void, Void>(EVENT_PROGRESS) {
            @Override
            public void onPostEventFromNative(Integer progress, Void arg2, Void arg3) {
                mNodeCallback.onPanoramaProgressStitching(progress);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<Integer, Void, Void>(EVENT_DIRECTION) {
            @Override
            public void onPostEventFromNative(Integer direction, Void arg2, Void arg3) {
                // Stored before the maker is told, so a stitch that follows marks the result
                // vertical for DIRECTION_UP or DIRECTION_DOWN.
                mDirection = direction;
                mNodeCallback.onPanoramaDirectionChanged(direction);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<Integer, Integer, Void>(EVENT_RECT) {
            @Override
            public void onPostEventFromNative(Integer x, Integer y, Void arg3) {
                // The engine posts the position as two integers; they are joined into one Point
                // for the maker.
                mNodeCallback.onPanoramaRectChanged(new Point(x, y));
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<byte[], Void, Void>(EVENT_LIVE_PREVIEW) {
            @Override
            public void onPostEventFromNative(byte[] livePreviewData, Void arg2, Void arg3) {
                mNodeCallback.onPanoramaLivePreviewData(livePreviewData);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<byte[], Void, Void>(EVENT_UI_IMAGE) {
            @Override
            public void onPostEventFromNative(byte[] uiImageData, Void arg2, Void arg3) {
                mNodeCallback.onPanoramaUIImageData(uiImageData);
            }
        });
        setNativeCallback(new NativeNode.NativeCallback<Integer, Void, Void>(EVENT_NOTIFY) {
            @Override
            public void onPostEventFromNative(Integer message, Void arg2, Void arg3) {
                mNodeCallback.onPanoramaNotify(message);
            }
        });
        // this::nativeCall lets the capture drive the engine through this node's native calls;
        // preview size and rate limits come from the init param.
        mStitchingCapture = new StitchingCapture(PANORAMA_TAG, this::nativeCall, mInitParam.previewSize, mInitParam.maxHorizontalRate,
                mInitParam.maxVerticalRate, mInitParam.scaleRate);

        JpegNodeBase jpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
        jpegNode.initialize(true);
        mJpegNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, ImageBuffer>(1, Node.PORT_TYPE_PICTURE) {
        });
        mJpegNodeChain.addNode(jpegNode, JpegNodeBase.class, Node.PORT_TYPE_PICTURE);
    }

    @Override
    protected void onDeinitialized() {
        mStitchingCapture.release();
        mJpegNodeChain.release();
        super.onDeinitialized();
    }

    @Override
    public synchronized void startCapture() {
        // Without activation nothing starts and the counters keep their old values.
        if (!isActivated()) {
            CLog.e(PANORAMA_TAG, "startCapture fail - not activated");
            return;
        }
        // The counters are reset only when start succeeds, so a refused start leaves the previous
        // frame count and direction in place.
        if (mStitchingCapture.start(getDeviceOrientation(), getMotionStitchingEnable())) {
            mFedFrameCount = 0;
            mDirection = -1;
        }
    }

    @Override
    public synchronized void stopCapture() {
        // Only initialization is checked, not whether a capture is running.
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

    @Override
    public float getHorizontalViewAngleFactor() {
        // The angle is taken as a share of a full turn, e.g. 72 gives 0.2.
        return mInitParam.horizontalViewAngle / 360f;
    }

    @Override
    public float getVerticalViewAngleFactor() {
        return mInitParam.verticalViewAngle / 360f;
    }

    /**
     * Feeds the frame to the engine while capturing; the preview itself goes on unchanged.
     */
    @Override
    protected synchronized Image processPreview(Image preview, ExtraBundle extraBundle) {
        if (!mStitchingCapture.isCapturing()) {
            return preview;
        }
        // The count is raised before the check, so with maxFrameCount 30, frames 1 to 30 go to the
        // engine and frame 31 starts the stitch without being added.
        if (++mFedFrameCount > mInitParam.maxFrameCount) {
            CLog.i(PANORAMA_TAG, "processPreview - max frame count %d", mInitParam.maxFrameCount);
            mNodeCallback.onPanoramaNotify(NOTIFY_CAPTURED_MAX_FRAMES);
            stitch();
            return preview;
        }
        // FRAME_FULL means the engine can take no more, so stitching starts at once; FRAME_TAKEN
        // tells the maker one frame was kept; any other result is silent.
        int added = mStitchingCapture.addFrame(preview);
        if (added == StitchingCapture.FRAME_FULL) {
            stitch();
        } else if (added == StitchingCapture.FRAME_TAKEN) {
            mNodeCallback.onPanoramaNotify(NOTIFY_CAPTURED);
        }
        return preview;
    }

    /**
     * Ends the capture; the stitching runs on the capture's own thread. Called with the node's
     * lock held.
     */
    private void stitch() {
        // Orientation and direction are read now, under the lock, and captured by the lambdas, so
        // device turns or direction events during stitching do not change the result.
        int jpegOrientation = getJpegOrientation();
        boolean isVertical = mDirection == DIRECTION_UP || mDirection == DIRECTION_DOWN;
        // The first lambda receives the stitched buffer and its size on success; the second
        // reports ERROR_STITCHING_FAIL.
        mStitchingCapture.stitch((stitched, size) -> makeResult(stitched, size, jpegOrientation, isVertical),
                () -> mNodeCallback.onPanoramaError(ERROR_STITCHING_FAIL));
    }

    private void makeResult(DirectBuffer stitched, Size size, int jpegOrientation, boolean isVertical) {
        CLog.i(PANORAMA_TAG, "makeResult - %s, orientation %d, vertical %b", size, jpegOrientation, isVertical);
        // The thumbnail goes out before encoding, so the maker can receive it even when the JPEG
        // then fails.
        sendThumbnail(stitched, size);

        JpegUtils.ExternalJpegMetadata externalJpegMetadata = new JpegUtils.ExternalJpegMetadata();
        externalJpegMetadata.extOrientation = jpegOrientation;
        JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
        compressConfiguration.extJpegMetadata = externalJpegMetadata;
        // Orientation travels as external JPEG metadata, not as rotated pixels, so jpegSize stays
        // the unrotated stitched size.
        mJpegNodeChain.getNode(JpegNodeBase.class).setCompressConfiguration(compressConfiguration);
        ImageBuffer jpeg = mJpegNodeChain.process(ImageBuffer.wrap(stitched,
                new ImageInfo(size, ImageFormat.YUV_420_888, 0, null, new ImageInfo.StrideInfo(size))));
        // A null from the chain is the only sign of a failed encode; the maker then gets
        // ERROR_ENCODING_FAIL and no result.
        if (jpeg == null) {
            mNodeCallback.onPanoramaError(ERROR_ENCODING_FAIL);
            return;
        }

        PanoramaCaptureResult result = new PanoramaCaptureResult();
        result.jpegData = jpeg;
        result.jpegSize = size;
        result.jpegOrientation = jpegOrientation;
        // The frames are laid whole, so the stitched part fills the canvas.
        result.croppedSize = size;
        result.fullSize = size;
        result.isVertical = isVertical;
        mNodeCallback.onPanoramaCaptureResult(result);
    }

    /**
     * The panorama scaled to fit the thumbnail size of the init param, as packed NV21.
     */
    private void sendThumbnail(DirectBuffer stitched, Size size) {
        Size thumbnailSize = ImageUtils.getSizeToFit(size, mInitParam.thumbnailSize);
        DirectBuffer thumbnail = ImageUtils.resizeNV21ToPackedNV21(stitched, size.getWidth(), size.getHeight(), size.getWidth(),
                size.getHeight(), thumbnailSize);
        // A failed resize is dropped quietly: neither a thumbnail nor an error reaches the maker.
        if (thumbnail != null) {
            mNodeCallback.onPanoramaThumbnailData(thumbnail, thumbnailSize);
        }
    }

    /**
     * Clockwise degrees that turn the sensor's picture upright for the way the device is held.
     */
    private int getJpegOrientation() {
        int deviceOrientation = getDeviceOrientation();
        // The front lens subtracts the device turn because its picture is mirrored; +360 keeps the
        // difference non-negative. Camera 270, device 90 gives (270 - 90 + 360) % 360 = 180; a
        // back lens with camera 90, device 90 gives 180.
        if (mInitParam.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (mInitParam.cameraOrientation - deviceOrientation + 360) % 360;
        }
        return (mInitParam.cameraOrientation + deviceOrientation) % 360;
    }
}
