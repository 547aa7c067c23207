package com.samsung.android.camera.core2.node.gestureAttribute;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Detects gestures on background preview frames, at most once an interval, in the chosen gesture
 * mode, and reports them through onGestureDetected.
 */
public abstract class GestureAttributeNodeBase extends Node {
    private volatile long mInterval;
    private volatile int mGestureAttributeMode;
    protected volatile int mDeviceOrientation;

    protected GestureAttributeNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public int getGestureAttributeMode() {
        return mGestureAttributeMode;
    }

    public void setGestureAttributeMode(int gestureAttributeMode) {
        mGestureAttributeMode = gestureAttributeMode;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    /**
     * Declared here so that every node of the base, the vendor ones included, takes the same
     * callback.
     */
    public interface NodeCallback {
        void onGestureDetected(byte[] gesture);

        void onError(int error);
    }
}
