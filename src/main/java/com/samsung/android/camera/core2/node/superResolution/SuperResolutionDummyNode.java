package com.samsung.android.camera.core2.node.superResolution;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the super resolution base when no super resolution library is configured: data passes
 * through unchanged.
 */
public class SuperResolutionDummyNode extends SuperResolutionNodeBase {
    private static final CLog.Tag SUPER_RESOLUTION_DUMMY_TAG = new CLog.Tag(SuperResolutionDummyNode.class.getSimpleName());

    public SuperResolutionDummyNode() {
        super(-1, SUPER_RESOLUTION_DUMMY_TAG, false);
    }
}
