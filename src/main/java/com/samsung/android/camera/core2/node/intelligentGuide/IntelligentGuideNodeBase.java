package com.samsung.android.camera.core2.node.intelligentGuide;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Guides the shot from background preview frames and the pictures taken; it reads the exposure
 * from the latest repeating result.
 */
public abstract class IntelligentGuideNodeBase extends Node {
    protected volatile int mDeviceOrientation;
    protected volatile CaptureResult mLatestCaptureResult;

    protected IntelligentGuideNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
        mLatestCaptureResult = captureResult;
    }

    public interface NodeCallback {
        /**
         * @param type the guide to show, as MakerInterface.IntelligentGuideEventCallback numbers it
         */
        void onIntelligentEvent(int type);
    }
}
