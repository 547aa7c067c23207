/*
 * Declares no state or methods of its own. It only hands the node id, log tag and native-node flag
 * to Node.
 */
package com.samsung.android.camera.core2.node.srDeblur;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Deblurs a zoomed picture.
 */
public abstract class SrDeblurNodeBase extends Node {
    protected SrDeblurNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
