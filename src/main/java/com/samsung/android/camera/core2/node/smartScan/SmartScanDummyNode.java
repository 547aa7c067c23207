package com.samsung.android.camera.core2.node.smartScan;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the smart scan base when no smart scan library is configured: data passes through
 * unchanged.
 */
public class SmartScanDummyNode extends SmartScanNodeBase {
    private static final CLog.Tag SMART_SCAN_DUMMY_TAG = new CLog.Tag(SmartScanDummyNode.class.getSimpleName());

    public SmartScanDummyNode() {
        super(-1, SMART_SCAN_DUMMY_TAG, false);
    }
}
