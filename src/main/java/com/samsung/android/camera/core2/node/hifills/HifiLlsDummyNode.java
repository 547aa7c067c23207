package com.samsung.android.camera.core2.node.hifills;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the HiFi LLS base when no HiFi LLS library is configured: data passes through unchanged.
 */
public class HifiLlsDummyNode extends HifiLlsNodeBase {
    private static final CLog.Tag HIFI_LLS_DUMMY_TAG = new CLog.Tag(HifiLlsDummyNode.class.getSimpleName());

    public HifiLlsDummyNode() {
        super(-1, HIFI_LLS_DUMMY_TAG, false);
    }
}
