package com.samsung.android.camera.core2.node.mfhdr;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the multi-frame HDR base when no multi-frame HDR library is configured: data passes
 * through unchanged.
 */
public class MfHdrDummyNode extends MfHdrNodeBase {
    private static final CLog.Tag MF_HDR_DUMMY_TAG = new CLog.Tag(MfHdrDummyNode.class.getSimpleName());

    public MfHdrDummyNode() {
        super(-1, MF_HDR_DUMMY_TAG, false);
    }
}
