package com.samsung.android.camera.core2.node.swIsp;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the software ISP base when no software ISP library is configured: data passes through
 * unchanged.
 */
public class SwIspDummyNode extends SwIspNodeBase {
    private static final CLog.Tag SW_ISP_DUMMY_TAG = new CLog.Tag(SwIspDummyNode.class.getSimpleName());

    public SwIspDummyNode() {
        super(-1, SW_ISP_DUMMY_TAG, false);
    }
}
