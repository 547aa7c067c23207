package com.samsung.android.camera.core2.node.superResolution;

import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Super resolution: merges a sequence of zoomed pictures into one sharper picture.
 */
public abstract class SuperResolutionNodeBase extends MultiFrameNodeBase {
    protected SuperResolutionNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
