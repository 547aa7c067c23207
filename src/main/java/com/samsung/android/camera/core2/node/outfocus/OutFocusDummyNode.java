package com.samsung.android.camera.core2.node.outfocus;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the out-focus base when no out-focus library is configured: data passes through unchanged.
 */
public class OutFocusDummyNode extends OutFocusNodeBase {
    private static final CLog.Tag OUT_FOCUS_DUMMY_TAG = new CLog.Tag(OutFocusDummyNode.class.getSimpleName());

    public OutFocusDummyNode() {
        super(-1, OUT_FOCUS_DUMMY_TAG, false);
    }
}
