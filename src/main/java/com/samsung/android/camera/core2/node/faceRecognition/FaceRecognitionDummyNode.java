package com.samsung.android.camera.core2.node.faceRecognition;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the face recognition base when no face recognition library is configured: data passes
 * through unchanged.
 */
public class FaceRecognitionDummyNode extends FaceRecognitionNodeBase {
    private static final CLog.Tag FACE_RECOGNITION_DUMMY_TAG = new CLog.Tag(FaceRecognitionDummyNode.class.getSimpleName());

    public FaceRecognitionDummyNode() {
        super(-1, FACE_RECOGNITION_DUMMY_TAG, false);
    }
}
