/*
 * Common root for local tone mapping nodes; it adds nothing and passes the node id, log tag and
 * native-node flag straight to Node.
 */
package com.samsung.android.camera.core2.node.localtm;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Local tone mapping of a picture.
 */
public abstract class LocaltmNodeBase extends Node {
    protected LocaltmNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
