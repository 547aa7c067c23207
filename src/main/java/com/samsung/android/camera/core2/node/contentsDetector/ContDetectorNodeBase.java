package com.samsung.android.camera.core2.node.contentsDetector;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Tells what a picture shows (documents, text, ...) for the processing after it.
 */
public abstract class ContDetectorNodeBase extends Node {
    protected ContDetectorNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
