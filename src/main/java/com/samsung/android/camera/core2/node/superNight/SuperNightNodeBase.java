package com.samsung.android.camera.core2.node.superNight;

import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Night shot: merges a sequence of long exposures into one bright picture.
 */
public abstract class SuperNightNodeBase extends MultiFrameNodeBase {
    protected SuperNightNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
