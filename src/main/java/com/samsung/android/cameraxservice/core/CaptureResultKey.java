/*
 * Holds typed keys for vendor-defined camera2 capture result entries, each looked up by its string
 * name. The class has no instances and exists only to hold these constants.
 */
package com.samsung.android.cameraxservice.core;

import android.hardware.camera2.CaptureResult;

public final class CaptureResultKey {
    private CaptureResultKey() {

    }

    /**
     * The names must match the result tags exactly; CaptureResult.get returns null when an entry
     * is absent.
     */
    public static final CaptureResult.Key<Integer> RESULT_DYNAMIC_SHOT_CONDITION =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotCondition", Integer.class);
    public static final CaptureResult.Key<Integer> RESULT_DYNAMIC_SHOT_EXTRA_INFO =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotExtraInfo", Integer.class);
    public static final CaptureResult.Key<Integer> RESULT_DYNAMIC_SHOT_HINT =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotHint", Integer.class);
    public static final CaptureResult.Key<Long> RESULT_DYNAMIC_DEVICE_INFO =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotDeviceInfo", long.class);
}
