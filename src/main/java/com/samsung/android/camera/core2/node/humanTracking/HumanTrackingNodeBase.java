/*
 * Holds the mode config and device orientation that a human tracking node reads while it tracks,
 * and declares the CUSTOM_FA output, init parameters and callback its nodes share. Both fields are
 * volatile, so a setter called on one thread is seen by the thread handling frames without
 * locking.
 */
package com.samsung.android.camera.core2.node.humanTracking;

import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Tracks faces and bodies over preview frames, reports them through onHumanTrackingData and hands
 * the faces on to the facial attribute node (CUSTOM_FA). The mode config chooses what is tracked.
 */
public abstract class HumanTrackingNodeBase extends Node {
    /**
     * Uses the facial attribute node's own port type, so this output connects to that node's
     * CUSTOM_FA input.
     */
    public final OutputPort<byte[]> OUTPUTPORT_CUSTOM_FA = addOutputPort(FacialAttributeNodeBase.PORT_TYPE_CUSTOM_FA);

    private volatile int mModeConfig;
    /**
     * Protected and without a getter, so subclasses read it directly.
     */
    protected volatile int mDeviceOrientation;

    protected HumanTrackingNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public int getModeConfig() {
        return mModeConfig;
    }

    public void setModeConfig(int modeConfig) {
        mModeConfig = modeConfig;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public static class HumanTrackingInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public HumanTrackingInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // The capability appears only as its identity hash, telling instances apart without
            // dumping them.
            return String.format(Locale.UK, "%s - previewSize(%s), camCapability(%s)", getClass().getSimpleName(), previewSize,
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        /**
         * Faces and bodies arrive as separate rectangle arrays beside the raw tracking bytes.
         */
        void onHumanTrackingData(byte[] trackingData, Rect[] faces, Rect[] bodies);
    }
}
