/*
 * Holds the detection interval and device orientation that a hand gesture node reads while
 * processing frames, and declares its init parameters and callback. The fields are volatile, so
 * values set from another thread are seen without locking.
 */
package com.samsung.android.camera.core2.node.handGesture;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Detects hand gestures on background preview frames, at most once an interval, and reports them
 * through onGestureDetected.
 */
public abstract class HandGestureNodeBase extends Node {
    private volatile long mInterval;
    /**
     * Protected and without a getter, so subclasses read it directly.
     */
    protected volatile int mDeviceOrientation;

    protected HandGestureNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public static class HandGestureInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public HandGestureInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // The capability appears only as its identity hash, which tells instances apart
            // without printing their content.
            return String.format(Locale.UK, "%s - previewSize(%s), camCapability(%s)", getClass().getSimpleName(), previewSize,
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Has the same two methods as the gesture attribute callback but is a distinct type, so an
     * object serving both nodes implements each interface.
     */
    public interface NodeCallback {
        void onGestureDetected(byte[] gesture);

        void onError(int error);
    }
}
