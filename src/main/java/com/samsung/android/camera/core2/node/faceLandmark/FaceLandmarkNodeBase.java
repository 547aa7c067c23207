/*
 * Keeps the settings a face landmark node reads while it works: landmark mode and type, device
 * orientation and the latest repeating capture result. Each field is volatile, so a setter called
 * on one thread is seen without locking by the thread processing frames. The two output ports
 * reuse the receiving nodes' own port types, so the same landmark data can be connected both to a
 * facial attribute node and to a face recognition node.
 */
package com.samsung.android.camera.core2.node.faceLandmark;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Finds face landmarks on background preview frames, reports them through onFaceLandmarkData and
 * hands them on to the facial attribute (CUSTOM_FA) and face recognition (CUSTOM_FR) nodes.
 */
public abstract class FaceLandmarkNodeBase extends Node {
    public final OutputPort<byte[]> OUTPUTPORT_CUSTOM_FA = addOutputPort(FacialAttributeNodeBase.PORT_TYPE_CUSTOM_FA);
    /**
     * Each receiver has its own output port, so the two connections are made separately.
     */
    public final OutputPort<byte[]> OUTPUTPORT_CUSTOM_FR = addOutputPort(FaceRecognitionNodeBase.PORT_TYPE_CUSTOM_FR);

    private volatile int mFaceLandmarkMode;
    private volatile int mFaceLandmarkType;
    /**
     * Protected and without a getter, so subclasses read it directly.
     */
    protected volatile int mDeviceOrientation;
    /**
     * Only the latest result is kept: each call to setLatestRepeatingCaptureResult replaces the
     * reference, and nothing here checks it for null.
     */
    protected volatile CaptureResult mLatestCaptureResult;

    protected FaceLandmarkNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public int getFaceLandmarkMode() {
        return mFaceLandmarkMode;
    }

    public void setFaceLandmarkMode(int faceLandmarkMode) {
        mFaceLandmarkMode = faceLandmarkMode;
    }

    public int getFaceLandmarkType() {
        return mFaceLandmarkType;
    }

    public void setFaceLandmarkType(int faceLandmarkType) {
        mFaceLandmarkType = faceLandmarkType;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
        mLatestCaptureResult = captureResult;
    }

    public static class FaceLandmarkInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public FaceLandmarkInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Shows the capability by identity hash only, which is enough to tell whether two
            // params share one instance.
            return String.format(Locale.UK, "%s - previewSize(%s), camCapability(%s)", getClass().getSimpleName(), previewSize,
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onFaceLandmarkData(byte[] faceLandmarkData);
    }
}
