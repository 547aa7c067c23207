package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.exception.CamDeviceException;

/**
 * Null checks that throw CamDeviceException carrying a caller-chosen Type instead of a
 * NullPointerException. Each check returns its argument, so it can be used inline in an
 * assignment.
 */
class CamDeviceChecker {
    /**
     *  This util checks object-in-check is null. If object-in-check is null,
     *  it throws class{@link CamDeviceException} with user-defined error code (CamDeviceException.Type).
     * @param reference object-in-check
     * @param exceptionType error code to be used as parameter of CamDeviceException where the object is null
     * @param <T> type of object-in-check
     * @return not null object
     */
    public static <T> T checkNotNull(T reference, CamDeviceException.Type exceptionType) throws CamDeviceException {
        if (reference == null) {
            throw new CamDeviceException(exceptionType);
        }
        return reference;
    }

    /**
     *  This util checks object-in-check is null. If object-in-check is null,
     *  it throws class{@link CamDeviceException} with user-defined error code (CamDeviceException.Type) and message.
     * @param reference object-in-check
     * @param exceptionType error code to be used as parameter of CamDeviceException where the object is null
     * @param exceptionMsg customize exception message where the object is null
     * @param <T> type of object-in-check
     * @return not null object
     */
    public static <T> T checkNotNull(T reference, CamDeviceException.Type exceptionType, String exceptionMsg) throws CamDeviceException {
        if (reference == null) {
            throw new CamDeviceException(exceptionType, exceptionMsg);
        }
        return reference;
    }
}
