package com.samsung.android.camera.core2.node.outfocus;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Blurs the background of a picture (out-focus shot).
 */
public abstract class OutFocusNodeBase extends Node {
    protected OutFocusNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    /**
     * What an out-focus library reports while it works on a capture; the maker hands each event on
     * to its OutFocusEventCallback.
     */
    public interface NodeCallback {
        void onCaptureProgress(int progress, int state);

        void onProgress(int progress);

        void onError(int error);
    }
}
