package com.samsung.android.camera.core2;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The request keys that makers read or treat apart among the public settings, which the app sets
 * as plain capture request keys.
 */
public final class MakerPublicKey {
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_MODE = CaptureRequest.CONTROL_AE_MODE;
    public static final CaptureRequest.Key<Range<Integer>> REQUEST_CONTROL_AE_TARGET_FPS_RANGE =
            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE =
            SemCaptureRequest.SENSOR_SENSOR_FLIP_MODE;

    /**
     * Keys whose values are kept out of the log: the location written into pictures.
     */
    public static final Set<CaptureRequest.Key<?>> SECURE_MAKER_PUBLIC_REQUEST_KEY = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    CaptureRequest.JPEG_GPS_LOCATION,
                    CaptureRequest.JPEG_GPS_COORDINATES,
                    CaptureRequest.JPEG_GPS_PROCESSING_METHOD,
                    CaptureRequest.JPEG_GPS_TIMESTAMP)));

    private MakerPublicKey() {
    }
}
