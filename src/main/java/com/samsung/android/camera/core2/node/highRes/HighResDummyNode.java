package com.samsung.android.camera.core2.node.highRes;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the high resolution base when no high resolution library is configured: data passes
 * through unchanged.
 */
public class HighResDummyNode extends HighResNodeBase {
    private static final CLog.Tag HIGH_RES_DUMMY_TAG = new CLog.Tag(HighResDummyNode.class.getSimpleName());

    public HighResDummyNode() {
        super(-1, HIGH_RES_DUMMY_TAG, false);
    }
}
