package com.samsung.android.cameraxservice;

/**
 * What the camera x service reports to its client.
 */
interface ICameraXServiceCallback {
    void onInitialized();
    void onDeinitialized();
    void onError(int error, String message);
    void onProcessCompleted();
}
