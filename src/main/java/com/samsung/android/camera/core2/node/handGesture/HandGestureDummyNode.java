package com.samsung.android.camera.core2.node.handGesture;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the hand gesture base when no hand gesture library is configured: data passes through
 * unchanged.
 */
public class HandGestureDummyNode extends HandGestureNodeBase {
    private static final CLog.Tag HAND_GESTURE_DUMMY_TAG = new CLog.Tag(HandGestureDummyNode.class.getSimpleName());

    public HandGestureDummyNode() {
        super(-1, HAND_GESTURE_DUMMY_TAG, false);
    }
}
