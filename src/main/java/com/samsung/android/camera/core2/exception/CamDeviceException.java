/*
 * Carries a Type that says why a CamDevice call failed. Every constructor starts the message with
 * the type's name, and getType returns the type for callers to branch on.
 */
package com.samsung.android.camera.core2.exception;

/**
 * Thrown by a CamDevice when a call can't be carried out; {@link Type} tells why.
 */
public class CamDeviceException extends Exception {
    /**
     * The constant names are also the message text, so renaming one changes what gets logged.
     */
    public enum Type {
        ILLEGAL_ARGUMENT,
        INVALID_OPERATION,
        NO_CAPTURE_SESSION,
        NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION,
        NO_EXTRA_SURFACE,
        NO_PICTURE_DEPTH_READER,
        NO_PICTURE_IMAGE_READER,
        NO_PREVIEW_DEPTH_READER,
        NO_PREVIEW_IMAGE_READER,
        NO_PREVIEW_SURFACE,
        NO_RECORD_SURFACE,
        NO_REQUEST_BUILDER,
        NO_THUMBNAIL_IMAGE_READER,
        UNSUPPORTED_OPERATION
    }

    private final Type mType;

    public CamDeviceException(Type type) {
        super(type.name());
        mType = type;
    }

    public CamDeviceException(Type type, String message) {
        // The message reads as the type, then " : ", then the detail, for example
        // "NO_CAPTURE_SESSION : closed".
        super(type.name() + " : " + message);
        mType = type;
    }

    public CamDeviceException(Type type, Throwable cause) {
        super(type.name(), cause);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
