package com.samsung.android.camera.core2.node.swIsp;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Turns a raw picture into YUV in software.
 */
public abstract class SwIspNodeBase extends Node {
    protected SwIspNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
