package com.samsung.android.camera.core2.processor.nodeContoller;

import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * What a controller knows of a DS mode: the chain that processes its pictures.
 */
public class DynamicShotNodeChainInfo {
    public final NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey;

    public DynamicShotNodeChainInfo(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey) {
        this.nodeChainKey = nodeChainKey;
    }
}
