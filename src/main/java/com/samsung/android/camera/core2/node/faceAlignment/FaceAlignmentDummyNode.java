package com.samsung.android.camera.core2.node.faceAlignment;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the face alignment base when no face alignment library is configured: data passes through
 * unchanged.
 */
public class FaceAlignmentDummyNode extends FaceAlignmentNodeBase {
    private static final CLog.Tag FACE_ALIGNMENT_DUMMY_TAG = new CLog.Tag(FaceAlignmentDummyNode.class.getSimpleName());

    public FaceAlignmentDummyNode() {
        super(-1, FACE_ALIGNMENT_DUMMY_TAG, false);
    }
}
