package com.samsung.android.camera.core2.node.panorama;

import android.content.Context;
import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;

import java.io.File;
import java.util.Locale;

/**
 * Stitches the preview frames of a camera sweep into a panorama: the frames fed between
 * startCapture and stopCapture are stitched into the JPEG given through onPanoramaCaptureResult,
 * after its thumbnail; cancelCapture drops them. On the way the node tells the direction of the
 * sweep, where the stitched part ends (for the guide) and each frame it took.
 */
public abstract class PanoramaNodeBase extends Node {
    public static final int NOTIFY_CAPTURED = 0;
    public static final int NOTIFY_CAPTURED_MAX_FRAMES = 1;

    /**
     * The sweep directions that make a vertical panorama; the engine tells 0 for left and 1 for
     * right.
     */
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;

    public static final int ERROR_STITCHING_FAIL = 1;
    public static final int ERROR_ENCODING_FAIL = 2;

    private volatile int mDeviceOrientation;
    private volatile boolean mMotionStitchingEnable;

    protected PanoramaNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void cancelCapture();

    /**
     * The share of a full turn that one frame covers across, for the app's guide.
     */
    public abstract float getHorizontalViewAngleFactor();

    public abstract float getVerticalViewAngleFactor();

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public boolean getMotionStitchingEnable() {
        return mMotionStitchingEnable;
    }

    public void setMotionStitchingEnable(boolean enable) {
        mMotionStitchingEnable = enable;
    }

    public static class PanoramaInitParam {
        public Context context;
        /**
         * How many frame widths (heights) the widest (tallest) panorama spans.
         */
        public int maxHorizontalRate;
        public int maxVerticalRate;
        /**
         * How many times the preview frames are scaled down for the engine's tracking.
         */
        public int scaleRate;
        public int cameraOrientation;
        public int lensFacing;
        /**
         * How many preview frames a capture takes at most.
         */
        public int maxFrameCount;
        public float horizontalViewAngle;
        public float verticalViewAngle;
        public Size previewSize;
        public Size thumbnailSize;
        public File cacheDir;

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - maxRate(%d, %d), scaleRate(%d), cameraOrientation(%d), lensFacing(%d), maxFrameCount(%d), "
                            + "viewAngle(%.1f, %.1f), previewSize(%s), thumbnailSize(%s), cacheDir(%s)", getClass().getSimpleName(),
                    maxHorizontalRate, maxVerticalRate, scaleRate, cameraOrientation, lensFacing, maxFrameCount, horizontalViewAngle,
                    verticalViewAngle, previewSize, thumbnailSize, cacheDir);
        }
    }

    public static class PanoramaCaptureResult {
        public DirectBuffer jpegData;
        public Size jpegSize;
        /**
         * Clockwise degrees to show the picture upright, for its EXIF.
         */
        public int jpegOrientation;
        /**
         * The stitched part and the whole canvas it lies in (the XMP of a panorama); no cropped
         * size means no XMP.
         */
        public Size croppedSize;
        public Size fullSize;
        public boolean isVertical;
        /**
         * A clip of the sweep, when the engine made one (motion stitching), else null.
         */
        public File tempMp4;
        public byte[] sefInfo;
    }

    public interface NodeCallback {
        void onPanoramaNotify(int message);

        void onPanoramaDirectionChanged(int direction);

        void onPanoramaRectChanged(Point point);

        void onPanoramaProgressStitching(int progress);

        void onPanoramaCaptureResult(PanoramaCaptureResult result);

        void onPanoramaThumbnailData(DirectBuffer thumbnail, Size thumbnailSize);

        void onPanoramaLivePreviewData(byte[] livePreviewData);

        void onPanoramaUIImageData(byte[] uiImageData);

        void onPanoramaError(int error);
    }
}
