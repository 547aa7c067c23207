package com.samsung.android.camera.core2.node.faceRecognition;

import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Extracts face recognition features from the landmarks the face landmark node hands it
 * (CUSTOM_FR) and reports them through onExtractFeatureData.
 */
public abstract class FaceRecognitionNodeBase extends Node {
    /**
     * Face landmarks from the face landmark node.
     */
    public static final PortType<byte[]> PORT_TYPE_CUSTOM_FR = createCustomPortType("CUSTOM_FR");

    public final InputPort<byte[]> INPUTPORT_CUSTOM_FR = addInputPort(PORT_TYPE_CUSTOM_FR);

    protected FaceRecognitionNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public interface NodeCallback {
        void onError(int error);

        void onExtractFeatureData(FaceRecognitionFeatureData[] featureData);
    }
}
