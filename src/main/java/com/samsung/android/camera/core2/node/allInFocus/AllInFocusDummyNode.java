/*
 * Supplies an all-in-focus node with stream id -1 and no native node, adding nothing beyond the
 * base class.
 */
package com.samsung.android.camera.core2.node.allInFocus;

import com.samsung.android.camera.core2.util.CLog;

public class AllInFocusDummyNode extends AllInFocusNodeBase {
    private static final CLog.Tag AIF_DUMMY_TAG = new CLog.Tag(AllInFocusDummyNode.class.getSimpleName());

    public AllInFocusDummyNode() {
        super(-1, AIF_DUMMY_TAG, false);
    }
}
