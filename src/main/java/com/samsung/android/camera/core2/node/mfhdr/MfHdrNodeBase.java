package com.samsung.android.camera.core2.node.mfhdr;

import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Multi-frame HDR: merges a sequence of differently exposed pictures into one.
 */
public abstract class MfHdrNodeBase extends MultiFrameNodeBase {
    protected MfHdrNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
