package com.samsung.android.camera.core2.exception;

/**
 * Thrown when the storage has no room left for a file that is to be written.
 */
public class StorageNotEnoughException extends RuntimeException {
    public StorageNotEnoughException(String message) {
        super(message);
    }
}
