package com.samsung.android.camera.core2.node.humanTracking;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the human tracking base when no human tracking library is configured: data passes through
 * unchanged.
 */
public class HumanTrackingDummyNode extends HumanTrackingNodeBase {
    private static final CLog.Tag HUMAN_TRACKING_DUMMY_TAG = new CLog.Tag(HumanTrackingDummyNode.class.getSimpleName());

    public HumanTrackingDummyNode() {
        super(-1, HUMAN_TRACKING_DUMMY_TAG, false);
    }
}
