package com.samsung.android.camera.core2.node.facialAttribute;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Tells facial attributes (expression, ...) from preview frames and the face data that the face
 * landmark, face alignment and human tracking nodes hand it (CUSTOM_FA), at most once an interval.
 */
public abstract class FacialAttributeNodeBase extends Node {
    /**
     * Face data from the face landmark, face alignment and human tracking nodes.
     */
    public static final PortType<byte[]> PORT_TYPE_CUSTOM_FA = createCustomPortType("CUSTOM_FA");

    public final InputPort<byte[]> INPUTPORT_CUSTOM_FA = addInputPort(PORT_TYPE_CUSTOM_FA);

    private volatile boolean mFacialExpressionMode;
    private volatile long mInterval;

    protected FacialAttributeNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public boolean getFacialExpressionMode() {
        return mFacialExpressionMode;
    }

    public void setFacialExpressionMode(boolean facialExpressionMode) {
        mFacialExpressionMode = facialExpressionMode;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public interface NodeCallback {
        void onError(int error);

        void onFacialAttributeResult(long timestamp, byte[] facialAttributeResult);
    }
}
