package com.samsung.android.camera.core2.local.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * Creates metadata keys by name through the framework's hidden key constructors, which is how
 * vendor keys that the public API does not list become usable with get and set. All hidden API
 * use is kept in this class.
 */
public final class PdkUtil {
    private PdkUtil() {
    }

    public static <T> CaptureRequest.Key<T> createCaptureRequestKey(String name, TypeReference<T> typeReference) {
        return new CaptureRequest.Key<>(name, toFrameworkTypeReference(typeReference));
    }

    public static <T> CaptureResult.Key<T> createCaptureResultKey(String name, TypeReference<T> typeReference) {
        return new CaptureResult.Key<>(name, toFrameworkTypeReference(typeReference));
    }

    public static <T> CameraCharacteristics.Key<T> createCameraCharacteristicsKey(String name,
                                                                                  TypeReference<T> typeReference) {
        return new CameraCharacteristics.Key<>(name, toFrameworkTypeReference(typeReference));
    }

    /**
     * The framework reference built from the same Type compares equal to one the framework builds
     * itself, so a key made here matches the same-named key made elsewhere with the same type.
     */
    @SuppressWarnings("unchecked")
    private static <T> android.hardware.camera2.utils.TypeReference<T> toFrameworkTypeReference(
            TypeReference<T> typeReference) {
        return (android.hardware.camera2.utils.TypeReference<T>)
                android.hardware.camera2.utils.TypeReference.createSpecializedTypeReference(typeReference.getType());
    }
}
