package com.samsung.android.camera.core2.node.singleBokeh;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the single bokeh base when no single bokeh library is configured: data passes through
 * unchanged.
 */
public class SingleBokehDummyNode extends SingleBokehNodeBase {
    private static final CLog.Tag SINGLE_BOKEH_DUMMY_TAG = new CLog.Tag(SingleBokehDummyNode.class.getSimpleName());

    public SingleBokehDummyNode() {
        super(-1, SINGLE_BOKEH_DUMMY_TAG, false);
    }
}
