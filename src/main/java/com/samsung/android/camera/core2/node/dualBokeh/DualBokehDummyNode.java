package com.samsung.android.camera.core2.node.dualBokeh;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the dual bokeh base when no dual bokeh library is configured: data passes through
 * unchanged.
 */
public class DualBokehDummyNode extends DualBokehNodeBase {
    private static final CLog.Tag DUAL_BOKEH_DUMMY_TAG = new CLog.Tag(DualBokehDummyNode.class.getSimpleName());

    public DualBokehDummyNode() {
        super(-1, DUAL_BOKEH_DUMMY_TAG, false);
    }
}
