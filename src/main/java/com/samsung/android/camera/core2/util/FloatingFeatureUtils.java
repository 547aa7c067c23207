package com.samsung.android.camera.core2.util;

import com.samsung.android.feature.SemFloatingFeature;

/**
 * Reads the device's floating features (build-time feature strings).
 */
public final class FloatingFeatureUtils {
    private FloatingFeatureUtils() {
    }

    /**
     * The feature's value, or "" when the device does not define it.
     */
    public static String getFeatureString(String feature) {
        return SemFloatingFeature.getInstance().getString(feature, "");
    }
}
