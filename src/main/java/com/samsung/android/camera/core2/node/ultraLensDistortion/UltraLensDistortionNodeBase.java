package com.samsung.android.camera.core2.node.ultraLensDistortion;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Corrects the lens distortion of an ultra wide picture.
 */
public abstract class UltraLensDistortionNodeBase extends Node {
    protected UltraLensDistortionNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
