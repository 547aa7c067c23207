package com.samsung.android.camera.core2.node.sceneDetection;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Detects the scene (food, night, text, ...) on background preview frames and reports it through
 * onDetectScene. The detect mode chooses what to detect; the latest repeating result tells the
 * detector the exposure it sees.
 */
public abstract class SceneDetectionNodeBase extends Node {
    private volatile int mSceneDetectMode;
    protected volatile int mDeviceOrientation;
    /**
     * The scenes the detector can tell, as a bit set; none unless the serving node sets it.
     */
    protected volatile int mSupportedSceneMode;
    protected volatile CaptureResult mLatestCaptureResult;
    /**
     * False while a picture is being processed, when detection should pause.
     */
    protected volatile boolean mDetectionEnabled = true;

    protected SceneDetectionNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public int getSceneDetectMode() {
        return mSceneDetectMode;
    }

    public void setSceneDetectMode(int sceneDetectMode) {
        mSceneDetectMode = sceneDetectMode;
    }

    public Integer getSupportedSceneMode() {
        return mSupportedSceneMode;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public void onRepeatingCaptureResult(CaptureResult captureResult, boolean detectionEnabled) {
        mLatestCaptureResult = captureResult;
        mDetectionEnabled = detectionEnabled;
    }

    public static class SceneDetectionInitParam {
        public Size previewSize;
        public Rect activeArraySize;
        public Integer lensFacing;
        public Integer sensorOrientation;
        public Context context;

        public SceneDetectionInitParam(Size previewSize, Rect activeArraySize, Integer lensFacing, Integer sensorOrientation, Context context) {
            this.previewSize = previewSize;
            this.activeArraySize = activeArraySize;
            this.lensFacing = lensFacing;
            this.sensorOrientation = sensorOrientation;
            this.context = context;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - previewSize(%s), activeArraySize(%s), lensFacing(%d), sensorOrientation(%d)",
                    getClass().getSimpleName(), previewSize, activeArraySize, lensFacing, sensorOrientation);
        }
    }

    public interface NodeCallback {
        /**
         * @param sceneInfo what the detector found beside the scene, as it gives it; may be null
         */
        void onDetectScene(int scene, long[] sceneInfo);
    }
}
