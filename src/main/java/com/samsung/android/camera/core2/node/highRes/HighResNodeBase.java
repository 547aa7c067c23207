package com.samsung.android.camera.core2.node.highRes;

import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * High resolution: merges a sequence of pictures into one of finer detail.
 */
public abstract class HighResNodeBase extends MultiFrameNodeBase {
    protected HighResNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
