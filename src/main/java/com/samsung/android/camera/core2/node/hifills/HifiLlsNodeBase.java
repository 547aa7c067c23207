package com.samsung.android.camera.core2.node.hifills;

import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * HiFi low-light shot: merges a sequence of pictures taken in low light into one with less noise.
 */
public abstract class HifiLlsNodeBase extends MultiFrameNodeBase {
    protected HifiLlsNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
