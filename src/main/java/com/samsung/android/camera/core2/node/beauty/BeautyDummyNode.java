package com.samsung.android.camera.core2.node.beauty;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the beauty base when no beauty library is configured: frames pass through unchanged.
 */
public class BeautyDummyNode extends BeautyNodeBase {
    private static final CLog.Tag BEAUTY_DUMMY_TAG = new CLog.Tag(BeautyDummyNode.class.getSimpleName());

    public BeautyDummyNode() {
        super(-1, BEAUTY_DUMMY_TAG, false);
    }
}
