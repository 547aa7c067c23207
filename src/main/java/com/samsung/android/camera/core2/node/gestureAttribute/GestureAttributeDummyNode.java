package com.samsung.android.camera.core2.node.gestureAttribute;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the gesture attribute base when no gesture attribute library is configured: data passes
 * through unchanged.
 */
public class GestureAttributeDummyNode extends GestureAttributeNodeBase {
    private static final CLog.Tag GESTURE_ATTRIBUTE_DUMMY_TAG = new CLog.Tag(GestureAttributeDummyNode.class.getSimpleName());

    public GestureAttributeDummyNode() {
        super(-1, GESTURE_ATTRIBUTE_DUMMY_TAG, false);
    }
}
