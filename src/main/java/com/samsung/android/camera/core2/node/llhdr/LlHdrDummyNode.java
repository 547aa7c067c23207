package com.samsung.android.camera.core2.node.llhdr;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the low-light HDR base when no low-light HDR library is configured: data passes through
 * unchanged.
 */
public class LlHdrDummyNode extends LlHdrNodeBase {
    private static final CLog.Tag LL_HDR_DUMMY_TAG = new CLog.Tag(LlHdrDummyNode.class.getSimpleName());

    public LlHdrDummyNode() {
        super(-1, LL_HDR_DUMMY_TAG, false);
    }
}
