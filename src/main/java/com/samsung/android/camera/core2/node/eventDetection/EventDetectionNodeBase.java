package com.samsung.android.camera.core2.node.eventDetection;

import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Finds slow-motion events (a jump, a splash, ...) on background preview frames while a recording
 * runs: the maker starts and ends the event session and asks for the result, which the serving
 * node gives through onEventDetectionResult.
 */
public abstract class EventDetectionNodeBase extends Node {
    protected volatile boolean mEventDetectionStarted;

    protected EventDetectionNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public void initEventDetection() {
        mEventDetectionStarted = true;
    }

    public void releaseEventDetection() {
        mEventDetectionStarted = false;
    }

    /**
     * A node without an event engine has no result to give; the serving node overrides this.
     */
    public void requestEventDetectionResult() {
        CLog.w(getNodeTag(), "requestEventDetectionResult - no event detection engine, started %b", mEventDetectionStarted);
    }

    public interface NodeCallback {
        void onEventDetectionResult(SlowMotionEvent[] events);
    }
}
