package com.samsung.android.camera.core2.node.eventDetection;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the event detection base when no event detection library is configured: data passes
 * through unchanged.
 */
public class EventDetectionDummyNode extends EventDetectionNodeBase {
    private static final CLog.Tag EVENT_DETECTION_DUMMY_TAG = new CLog.Tag(EventDetectionDummyNode.class.getSimpleName());

    public EventDetectionDummyNode() {
        super(-1, EVENT_DETECTION_DUMMY_TAG, false);
    }
}
