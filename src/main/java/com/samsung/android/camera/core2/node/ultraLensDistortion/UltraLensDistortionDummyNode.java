package com.samsung.android.camera.core2.node.ultraLensDistortion;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the ultra wide lens distortion base when no ultra wide lens distortion library is
 * configured: data passes through unchanged.
 */
public class UltraLensDistortionDummyNode extends UltraLensDistortionNodeBase {
    private static final CLog.Tag ULTRA_LENS_DISTORTION_DUMMY_TAG = new CLog.Tag(UltraLensDistortionDummyNode.class.getSimpleName());

    public UltraLensDistortionDummyNode() {
        super(-1, ULTRA_LENS_DISTORTION_DUMMY_TAG, false);
    }
}
