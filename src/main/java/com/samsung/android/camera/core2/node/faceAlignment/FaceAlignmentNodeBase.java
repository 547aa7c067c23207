/*
 * Keeps the face alignment type and the device orientation that a face alignment node reads while
 * it works, and declares the port, init parameters and callback its nodes share. The fields are
 * volatile, so a value set on one thread is seen without locking by the thread that processes
 * frames.
 */
package com.samsung.android.camera.core2.node.faceAlignment;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Aligns the faces of background preview frames, reports the alignment through
 * onFaceAlignmentData and hands it on to the facial attribute node (CUSTOM_FA).
 */
public abstract class FaceAlignmentNodeBase extends Node {
    /**
     * Typed with the facial attribute node's own port type, so this output can be connected to
     * that node's CUSTOM_FA input.
     */
    public final OutputPort<byte[]> OUTPUTPORT_CUSTOM_FA = addOutputPort(FacialAttributeNodeBase.PORT_TYPE_CUSTOM_FA);

    private volatile int mFaceAlignmentType;
    /**
     * Protected and without a getter, unlike the type, so subclasses read it directly.
     */
    protected volatile int mDeviceOrientation;

    protected FaceAlignmentNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public int getFaceAlignmentType() {
        return mFaceAlignmentType;
    }

    public void setFaceAlignmentType(int faceAlignmentType) {
        mFaceAlignmentType = faceAlignmentType;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public static class FaceAlignmentInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public FaceAlignmentInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability only by its identity hash, which tells instances apart without
            // dumping their content.
            return String.format(Locale.UK, "%s - previewSize(%s), camCapability(%s)", getClass().getSimpleName(), previewSize,
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onFaceAlignmentData(byte[] faceAlignmentData);
    }
}
