package com.samsung.android.camera.core2.node.starEffect;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Counts the point lights on preview frames (onLightDetected) and draws star rays on them in the
 * picture.
 */
public abstract class StarEffectNodeBase extends Node {
    protected volatile CaptureResult mLatestCaptureResult;

    protected StarEffectNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public void onPreviewCaptureResult(CaptureResult captureResult) {
        mLatestCaptureResult = captureResult;
    }

    public interface NodeCallback {
        void onLightDetected(int lightCount);
    }
}
