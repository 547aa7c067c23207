package com.samsung.android.camera.core2.local.vendorkey;

import android.util.Log;

import java.util.function.BiFunction;

/**
 * Base of the metadata wrappers (request, result, characteristics), which give access to the
 * vendor keys beside the framework's own. Only classes of this package extend it.
 */
public abstract class SemCameraMetadata {
    SemCameraMetadata() {
    }

    /**
     * The read rule of the wrappers, as in SemCaptureRequest.get: a null metadata, a null key and
     * an exception from the read all give null, so only the log tells them from an unset field.
     * A device that lacks a vendor tag lands in the last case.
     */
    static <M, K, T> T getOrNull(String tag, String metadataName, M metadata, K key,
                                 BiFunction<M, K, T> getter) {
        if (metadata == null) {
            Log.e(tag, "IllegalArgumentException - " + metadataName + " must not be null");
            return null;
        }

        if (key == null) {
            Log.e(tag, "IllegalArgumentException - key must not be null");
            return null;
        }

        try {
            return getter.apply(metadata, key);
        } catch (Exception e) {
            Log.e(tag, "UnsupportedOperationException - " + key + " is not supported");
            return null;
        }
    }
}
