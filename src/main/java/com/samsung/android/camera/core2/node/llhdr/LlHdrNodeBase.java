/*
 * Sets up what low-light HDR nodes share: the multi-frame base they build on, a holder that
 * carries the camera capability into construction or reconfigure, and the callback through which a
 * node reports errors and progress.
 */
package com.samsung.android.camera.core2.node.llhdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Low-light HDR: merges a sequence of differently exposed pictures into one.
 */
public abstract class LlHdrNodeBase extends MultiFrameNodeBase {
    protected LlHdrNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    /**
     * Does nothing here; a node that keeps capability-derived state overrides it.
     */
    public void reconfigure(LlHdrInitParam llHdrInitParam) {
    }

    public static class LlHdrInitParam {
        public CamCapability camCapability;

        public LlHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability as its identity hash in hex, so logs show whether two params
            // hold the same capability object without dumping its contents.
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onError(ExtraBundle extraBundle);

        void onProgress(ExtraBundle extraBundle, int progress);
    }
}
