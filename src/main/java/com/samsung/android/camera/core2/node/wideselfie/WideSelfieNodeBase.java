package com.samsung.android.camera.core2.node.wideselfie;

import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;

import java.io.File;
import java.util.Locale;

/**
 * Stitches the preview frames of a front camera sweep into one wide selfie: the frames taken
 * between startCapture and stopCapture are stitched into the YUV result given through
 * onWideSelfieCaptureResult; cancelCapture drops them. There is no dummy: without a wide selfie
 * library the base can't be served.
 */
public abstract class WideSelfieNodeBase extends Node {
    private volatile boolean mFlipStitchingEnable;
    private volatile boolean mMotionStitchingEnable;
    private volatile int mDeviceOrientation;

    protected WideSelfieNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void cancelCapture();

    public boolean getFlipStitchingEnable() {
        return mFlipStitchingEnable;
    }

    public void setFlipStitchingEnable(boolean enable) {
        mFlipStitchingEnable = enable;
    }

    public boolean getMotionStitchingEnable() {
        return mMotionStitchingEnable;
    }

    public void setMotionStitchingEnable(boolean enable) {
        mMotionStitchingEnable = enable;
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public static class WideSelfieInitParam {
        /**
         * How many times the preview frames are scaled down for the engine's tracking.
         */
        public int scaleRate;
        public int cameraOrientation;
        public int lensFacing;
        public int horizontalViewAngle;
        public int verticalViewAngle;
        public Size previewSize;
        public Size thumbnailSize;
        /**
         * Where the engine may keep its working files.
         */
        public File cacheDir;

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - scaleRate(%d), cameraOrientation(%d), lensFacing(%d), viewAngle(%d, %d), previewSize(%s), "
                            + "thumbnailSize(%s), cacheDir(%s)", getClass().getSimpleName(), scaleRate, cameraOrientation, lensFacing,
                    horizontalViewAngle, verticalViewAngle, previewSize, thumbnailSize, cacheDir);
        }
    }

    public interface NodeCallback {
        void onWideSelfieCaptureResult(DirectBuffer result, Size resultSize, File tempFile, byte[] extraData);

        void onWideSelfieThumbnailData(DirectBuffer thumbnail, Size thumbnailSize);

        void onWideSelfieNeedStillCapture(WideSelfieNodeBase wideSelfieNode);

        void onWideSelfieStillCapturePoint(Point capturedPoint);

        void onWideSelfieLivePreviewData(byte[] livePreviewData);

        void onWideSelfieUIImageData(byte[] uiImageData);

        void onWideSelfieProgressStitching(int progress);

        void onWideSelfieDirectionChanged(int direction);

        void onWideSelfieError(int error);

        void onWideSelfieRectChanged(byte[] rect);

        void onWideSelfieNotify(int message);
    }
}
