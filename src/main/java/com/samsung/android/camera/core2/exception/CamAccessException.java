package com.samsung.android.camera.core2.exception;

/**
 * Thrown when the camera can't be reached: it wraps the framework's CameraAccessException or a
 * SecurityException.
 */
public class CamAccessException extends Exception {
    public CamAccessException(Throwable cause) {
        super(cause);
    }
}
