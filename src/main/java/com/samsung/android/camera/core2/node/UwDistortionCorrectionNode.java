package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.util.CLog;

/**
 * The ultra-wide distortion correction of the vendor list's "swuwdc.arcsoft.v1" entry
 * (NodeFeature.ENABLE_UWDC_ARC). IppNodeController looks it up in the ultra lens distortion chain
 * to switch it by the picture's correction mode; no chain builds it, so it keeps Node's hooks,
 * which pass pictures through.
 */
public class UwDistortionCorrectionNode extends Node {
    private static final CLog.Tag UW_DISTORTION_CORRECTION_TAG = new CLog.Tag(UwDistortionCorrectionNode.class.getSimpleName());

    public UwDistortionCorrectionNode() {
        super(-1, UW_DISTORTION_CORRECTION_TAG, false);
    }
}
