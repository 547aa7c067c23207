package com.samsung.android.camera.core2.node.intelligentGuide;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the intelligent guide base when no intelligent guide library is configured: data passes
 * through unchanged.
 */
public class IntelligentGuideDummyNode extends IntelligentGuideNodeBase {
    private static final CLog.Tag INTELLIGENT_GUIDE_DUMMY_TAG = new CLog.Tag(IntelligentGuideDummyNode.class.getSimpleName());

    public IntelligentGuideDummyNode() {
        super(-1, INTELLIGENT_GUIDE_DUMMY_TAG, false);
    }
}
