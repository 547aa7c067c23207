package com.samsung.android.camera.core2.node.faceLandmark;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the face landmark base when no face landmark library is configured: data passes through
 * unchanged.
 */
public class FaceLandmarkDummyNode extends FaceLandmarkNodeBase {
    private static final CLog.Tag FACE_LANDMARK_DUMMY_TAG = new CLog.Tag(FaceLandmarkDummyNode.class.getSimpleName());

    public FaceLandmarkDummyNode() {
        super(-1, FACE_LANDMARK_DUMMY_TAG, false);
    }
}
