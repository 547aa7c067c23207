package com.samsung.android.camera.core2.node.dualBokeh;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;
import java.util.Map;

/**
 * Blurs the background of a picture from the frames of two cameras; the maker puts the count of
 * frames of each picture into the bundle of every frame. The depth data goes into the picture
 * file through onSefData.
 */
public abstract class DualBokehNodeBase extends MultiFrameNodeBase {
    private volatile int mDeviceOrientation;

    protected DualBokehNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public static class DualBokehInitParam {
        /**
         * The engine mode the maker asks for.
         */
        public int mode;
        public CamCapability camCapability;

        public DualBokehInitParam(int mode, CamCapability camCapability) {
            this.mode = mode;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - mode(%d), camCapability(%s)", getClass().getSimpleName(), mode,
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onError(int error);

        void onProgress(ExtraBundle extraBundle, int progress);

        /**
         * The depth and focus data to store in the picture file, by SEF data type.
         */
        void onSefData(Map<Integer, byte[]> sefData);
    }
}
