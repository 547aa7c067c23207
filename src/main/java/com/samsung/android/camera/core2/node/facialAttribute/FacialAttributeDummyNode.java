package com.samsung.android.camera.core2.node.facialAttribute;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the facial attribute base when no facial attribute library is configured: data passes
 * through unchanged.
 */
public class FacialAttributeDummyNode extends FacialAttributeNodeBase {
    private static final CLog.Tag FACIAL_ATTRIBUTE_DUMMY_TAG = new CLog.Tag(FacialAttributeDummyNode.class.getSimpleName());

    public FacialAttributeDummyNode() {
        super(-1, FACIAL_ATTRIBUTE_DUMMY_TAG, false);
    }
}
