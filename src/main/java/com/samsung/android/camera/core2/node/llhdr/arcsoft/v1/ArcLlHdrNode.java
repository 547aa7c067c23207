/*
 * Binds version 1 of the vendor engine to node id 3300100 and a log tag prefixed "V1/", so logs
 * tell versions apart, and runs native init with only the inherited lens facing.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 1 of the vendor's low-light HDR engine.
 */
public class ArcLlHdrNode extends ArcLlHdrNodeBase {
    private static final CLog.Tag ARC_LLHDR_V1_TAG = new CLog.Tag("V1/" + ArcLlHdrNode.class.getSimpleName());

    public ArcLlHdrNode(LlHdrInitParam llHdrInitParam, NodeCallback callback) {
        super(3300100, ARC_LLHDR_V1_TAG, llHdrInitParam, callback);
    }

    @Override
    protected void nativeCallCommandInit() {
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }
}
