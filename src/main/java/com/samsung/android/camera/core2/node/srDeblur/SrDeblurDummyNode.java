package com.samsung.android.camera.core2.node.srDeblur;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the SR deblur base when no SR deblur library is configured: data passes through unchanged.
 */
public class SrDeblurDummyNode extends SrDeblurNodeBase {
    private static final CLog.Tag SR_DEBLUR_DUMMY_TAG = new CLog.Tag(SrDeblurDummyNode.class.getSimpleName());

    public SrDeblurDummyNode() {
        super(-1, SR_DEBLUR_DUMMY_TAG, false);
    }
}
