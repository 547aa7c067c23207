/*
 * Shared base for image-enhancement nodes built on the multi-frame node base. Both constructors
 * only forward to that base. It also defines what subclasses exchange with callers: a parameter
 * object carrying a CamCapability, used at construction and on reconfigure, and a callback that
 * reports progress and errors tied to a frame's ExtraBundle.
 */
package com.samsung.android.camera.core2.node.commonImageEnhancement;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class CommonImgEnhanceNodeBase extends MultiFrameNodeBase {

    protected CommonImgEnhanceNodeBase(int id, CLog.Tag tag, boolean hasNativeNode) {
        super(id, tag, hasNativeNode);
    }

    public CommonImgEnhanceNodeBase(int id, CLog.Tag tag, int maxInputCount) {
        super(id, tag, maxInputCount);
    }

    /**
     * The default does nothing, so a subclass without capability-dependent state can ignore
     * reconfiguration.
     */
    public void reconfigure(CommonImgEnhanceParam commonImgEnhanceInitParam) {
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);

        void onError(ExtraBundle extraBundle);
    }


    public static class CommonImgEnhanceParam {
        public CamCapability camCapability;

        public CommonImgEnhanceParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs the capability's identity hash rather than its contents, which shows which
            // instance was passed without calling its toString.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
