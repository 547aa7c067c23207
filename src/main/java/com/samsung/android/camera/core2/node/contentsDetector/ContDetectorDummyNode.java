package com.samsung.android.camera.core2.node.contentsDetector;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the contents detector base when no contents detector library is configured: data passes
 * through unchanged.
 */
public class ContDetectorDummyNode extends ContDetectorNodeBase {
    private static final CLog.Tag CONT_DETECTOR_DUMMY_TAG = new CLog.Tag(ContDetectorDummyNode.class.getSimpleName());

    public ContDetectorDummyNode() {
        super(-1, CONT_DETECTOR_DUMMY_TAG, false);
    }
}
